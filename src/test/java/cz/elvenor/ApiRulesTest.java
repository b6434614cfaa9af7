/*
 * Checks how API turns the service's text answers into status codes, dialled numbers, source
 * choices and reports. It uses a subclass whose getRequest records each URL and returns one fixed
 * answer, so no network is used. Each test builds its own AnsweringAPI with the answer it needs. A
 * null answer, and text without the expected form, both give STATUS_NETWORK.
 */
package cz.elvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules API applies to the service's answers, with the answers given here. */
@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {
	static class AnsweringAPI extends API {
		final List<String> urls = new ArrayList<String>();
		String answer;

		AnsweringAPI(String answer) {
			this.answer = answer;
			username = "novak";
			password = "heslo123";
		}

		@Override
		String getRequest(String call_url) {
			urls.add(call_url);
			return answer;
		}
	}

	@Test
	public void statusCodesOfTheFirstLine() {
		// Each pair holds the code after "ERR;" and the status number that call must return for
		// it.
		String[][] codes = { {"00", "0"}, {"01", "3"}, {"03", "4"}, {"05", "5"}, {"06", "6"}, {"11", "31"}, {"12", "32"},
				{"13", "33"}, {"61", "12"}, {"62", "11"}, {"66", "21"}, {"67", "22"}, {"99", "2"} };
		for (String[] code : codes)
			assertEquals(code[0], Integer.parseInt(code[1]), new AnsweringAPI("ERR;" + code[0]).call("420777000001", "777123456"));
		assertEquals(API.STATUS_NETWORK, new AnsweringAPI(null).call("420777000001", "777123456"));
		assertEquals(API.STATUS_NETWORK, new AnsweringAPI("garbage").call("420777000001", "777123456"));
		AnsweringAPI loggedOut = new AnsweringAPI("OK;00");
		// With the login cleared, sms returns STATUS_LOGIN without making any request, as the
		// empty urls list confirms.
		loggedOut.loginReset();
		assertEquals(API.STATUS_LOGIN, loggedOut.sms("", "777123456", "a", "1"));
		assertTrue(loggedOut.urls.isEmpty());
	}

	@Test
	public void numbersGetTheCzechPrefixUpToNineDigits() {
		AnsweringAPI api = new AnsweringAPI("OK;00");
		// The first call also asks for the source numbers.
		api.call("", "777 123 456");
		api.call("", "+420 777 123 456");
		api.call("", "00421900123456");
		// Spaces are dropped, nine digits get 420 in front, "+420" becomes "420", and a number
		// starting with 00 passes unchanged.
		assertTrue(api.urls.get(1).endsWith("&dst=420777123456"));
		assertTrue(api.urls.get(2).endsWith("&dst=420777123456"));
		assertTrue(api.urls.get(3).endsWith("&dst=00421900123456"));
	}

	@Test
	public void sourceFallsBackToFirstAllowedNumber() {
		AnsweringAPI api = new AnsweringAPI("OK;00\n420777000002;;0;0;1\n420777000001;;1;0;1\nshort;line");
		// With false only 420777000001 qualifies, so the wish 420777000002 is replaced. With true
		// both qualify, so an empty wish takes the first row and an allowed wish is kept. The
		// short last row must not break parsing.
		assertEquals("420777000001", api.getSource("420777000002", false));
		assertEquals("420777000002", api.getSource("", true));
		assertEquals("420777000001", api.getSource("420777000001", true));
		assertEquals("", new AnsweringAPI("ERR;01").getSource("420777000001", false));
	}

	@Test
	public void reportsAreParsedAndAskedFromTheGivenTime() {
		AnsweringAPI api = new AnsweringAPI("OK;00\n0;111;5;0;0\n0;222;4;0;0\n0;333;5");
		// Date months count from 0 and years from 1900. The from parameter shows the fields
		// unpadded, with the space as + and the colons as %3A.
		ArrayList<SMSReport> reports = api.getReports(new Date(2026 - 1900, 0, 5, 7, 8, 9));
		assertTrue(api.urls.get(0).endsWith("&from=2026-1-5+7%3A8%3A9"));
		// Only the two complete rows of three become reports; a third field of 5 yields delivered
		// and 4 does not.
		assertEquals(2, reports.size());
		assertEquals("111", reports.get(0).provider_id);
		assertTrue(reports.get(0).delivered);
		assertFalse(reports.get(1).delivered);
		assertNull(new AnsweringAPI("ERR;01").getReports(null));
	}
}
