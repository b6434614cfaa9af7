/*
 * Builds an AlertDialog.Builder with a centred white title on the blue_gradient background and a
 * centred message body. Callers add buttons and call show.
 */
package cz.elvenor;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AlertHelper {
	
  public static AlertDialog.Builder getAlert(Context context, String title, String text) {
	  AlertDialog.Builder alert = new AlertDialog.Builder(context);
	  
	  TextView tv = new TextView(context); 
	  // One params object serves both views, filling the dialog width.
	  ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	  tv.setLayoutParams(params);
	  tv.setText(title);
	  // Point units are absolute and ignore the user's font scaling.
	  tv.setTextSize(TypedValue.COMPLEX_UNIT_PT,10);
	  tv.setGravity(Gravity.CENTER);
	  tv.setBackgroundResource(R.drawable.blue_gradient);
	  tv.setTextColor(Color.WHITE);
	  tv.setPadding(0, 10, 0, 10);
	  
	  TextView tv2 = new TextView(context); 
	  tv2.setText(text);
	  tv2.setLayoutParams(params);
	  tv2.setGravity(Gravity.CENTER);
	  
	  alert.setCustomTitle(tv);
	  alert.setView(tv2);
	  
	  return alert;
  }
  
}
