/*
 * Shows a bundled HTML help page named by the "document" extra, and closes at once when the extra
 * is absent.
 */
package cz.elvenor;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

public class HelpActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        String document = getIntent().getStringExtra("document");
        if(document == null) {
        	finish();
        } else {
	        setContentView(R.layout.help);
	        
	        WebView webView = (WebView) findViewById(R.id.webview);
	        // Loads the page from assets/help; for example, document "calls" opens
	        // help/calls.html.
	        webView.loadUrl("file:///android_asset/help/"+document+".html");
        }
    }
}
