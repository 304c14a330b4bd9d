/*
 * Checks that a SOAPDFCtrl built from a response and one built from a page context each write the
 * same __VIEWSTATEPCTRL hidden field after webOpen. The exact expected substring fixes the element
 * order, the false Menubar written as 0, and the WebOpen element's FileName attribute.
 */
package GALDEDEX;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

import SylaRia.ResponseTest;

public class SOAPDFCtrlTest {

	@Test
	public void webOpenWritesThePdfControlField() throws Exception {
		MockHttpServletResponse byResponse = new MockHttpServletResponse();
		MockHttpServletResponse byPage = new MockHttpServletResponse();
		// The second control writes through the page context into byPage, so each response
		// receives exactly one control's output.
		SOAPDFCtrl[] ctrls = { new SOAPDFCtrl(byResponse),
				new SOAPDFCtrl(new MockPageContext(null, new MockHttpServletRequest(), byPage)) };
		for (SOAPDFCtrl ctrl : ctrls) {
			ctrl.Server = "127.0.0.1";
			ctrl.ServerPort = "8080";
			ctrl.Menubar = false;
			ctrl.ServerURL = "/site/pdf";
			ctrl.webOpen("doc/a.pdf");
		}
		for (MockHttpServletResponse response : new MockHttpServletResponse[] { byResponse, byPage }) {
			String xml = ResponseTest.field(response.getContentAsString(), "__VIEWSTATEPCTRL");
			// The server, port and URL appear as plain text here, not Base64, unlike the Caption
			// in the SOAOfficeCtrl tests.
			assertTrue(xml, xml.contains("<SOAPDFCtrl><Server>127.0.0.1</Server><ServerPort>8080</ServerPort>"
					+ "<Menubar>0</Menubar><ServerURL>/site/pdf</ServerURL><WebOpen FileName=\"doc/a.pdf\"/></SOAPDFCtrl>"));
		}
	}
}
