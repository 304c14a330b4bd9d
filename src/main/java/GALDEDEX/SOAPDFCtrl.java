/*
 * Builds an XML description of settings for an embedded control and writes it into the page as a
 * hidden input named __VIEWSTATEPCTRL. A constructor stores either a servlet response or a JSP
 * page context, then calls InitCommon, which resets the public settings and parses an empty
 * SOAPDFCtrl root. Callers set Server, ServerPort, Titlebar, Menubar and ServerURL before calling
 * webOpen. webOpen has BeforeOutPut append the settings, adds a WebOpen element, serializes the
 * document with XmlWriter, encodes it with FunctionLib.hiddenFieldEncode and prints it to the
 * selected writer.
 */
package GALDEDEX;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import SylaRia.FunctionLib;
import SylaRia.XmlWriter;

public class SOAPDFCtrl {
	public String Server;
	public String ServerPort;
	public boolean Titlebar;
	public boolean Menubar;
	public String ServerURL;
	private String m_DataSourceStr;
	private Document m_xmldoc;
	private Element m_xmlroot;
	private HttpServletResponse m_Response;
	private PageContext m_PageContext;
	private boolean m_bCanUse;
	/**
	 * Output target selector: 0 makes webOpen print through the response's PrintWriter, and 1
	 * makes it print through the page context's JspWriter.
	 */
	private int cIndex;

	public SOAPDFCtrl() throws IOException {
	}

	public SOAPDFCtrl(HttpServletResponse httpservletresponse) throws IOException {
		this.m_Response = httpservletresponse;
		this.cIndex = 0;
		this.InitCommon();
	}

	public SOAPDFCtrl(PageContext pageContext) throws IOException {
		this.m_PageContext = pageContext;
		this.m_Response = (HttpServletResponse)this.m_PageContext.getResponse();
		this.cIndex = 1;
		this.InitCommon();
	}

	public void webOpen(String Document) throws Exception, IOException {
		String responseXML;

		if (!this.m_bCanUse)
			return;
		// The flag is cleared before any output, so a repeated call returns early instead of
		// appending a second set of elements to the same document.
		this.m_bCanUse = false;
		// Setting elements are appended first, so they come before WebOpen in the serialized XML.
		this.BeforeOutPut();

		Element eWebOpen = this.m_xmldoc.createElement("WebOpen");
		eWebOpen.setAttribute("FileName", Document);
		this.m_xmlroot.appendChild(eWebOpen);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		XmlWriter xw = new XmlWriter(os);

		xw.print(this.m_xmldoc);
		responseXML = os.toString();
		// After hiddenFieldEncode the value holds only shifted Base64 characters and contains no
		// line breaks.
		responseXML = "<input type=\"hidden\" name=\"__VIEWSTATEPCTRL\" value=\"" + FunctionLib.hiddenFieldEncode(responseXML) + "\" />";
		if (this.cIndex == 0) {
			PrintWriter out = this.m_Response.getWriter();
			if (this.m_DataSourceStr != "") {
				out.print(this.m_DataSourceStr);
			}
			out.print(responseXML);
		} else {
			JspWriter jspOut = this.m_PageContext.getOut();
			if (this.m_DataSourceStr != "") {
				jspOut.print(this.m_DataSourceStr);
			}
			jspOut.print(responseXML);
		}
	}

	private void InitCommon() throws IOException {
		this.Server = "";
		this.ServerPort = "";
		this.Menubar = true;
		this.Titlebar = true;
		this.ServerURL = "";
		// Allows the first webOpen call on this instance to produce output.
		this.m_bCanUse = true;

		this.m_DataSourceStr = "";
		try {
			String initStr;
			// BeforeOutPut and webOpen attach their elements as children of this root.
			initStr = "<?xml version=\"1.0\" encoding=\"GB2312\"?><SOAPDFCtrl></SOAPDFCtrl>";
			ByteArrayInputStream initStream = new ByteArrayInputStream(initStr.getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			this.m_xmldoc = builder.parse(initStream);
			this.m_xmlroot = this.m_xmldoc.getDocumentElement();
		} catch (Exception e) {
		}

	}

	/**
	 * Only settings that differ from their defaults produce elements: empty strings are skipped,
	 * and Titlebar or Menubar is written as "0" only when false. For example, Server "host" with
	 * Menubar false adds <Server>host</Server><Menubar>0</Menubar>.
	 */
	private void BeforeOutPut() throws Exception {
		if (!"".equals(this.Server)) {
			Element eServer = this.m_xmldoc.createElement("Server");
			eServer.appendChild(this.m_xmldoc.createTextNode(this.Server));
			this.m_xmlroot.appendChild(eServer);
		}

		if (!"".equals(this.ServerPort)) {
			Element eServerPort = this.m_xmldoc.createElement("ServerPort");
			eServerPort.appendChild(this.m_xmldoc.createTextNode(this.ServerPort));
			this.m_xmlroot.appendChild(eServerPort);
		}

		if (!this.Titlebar) {
			Element eTitlebar = this.m_xmldoc.createElement("Titlebar");
			eTitlebar.appendChild(this.m_xmldoc.createTextNode("0"));
			this.m_xmlroot.appendChild(eTitlebar);
		}

		if (!this.Menubar) {
			Element eMenubar = this.m_xmldoc.createElement("Menubar");
			eMenubar.appendChild(this.m_xmldoc.createTextNode("0"));
			this.m_xmlroot.appendChild(eMenubar);
		}

		if (!"".equals(this.ServerURL)) {
			Element eServerURL = this.m_xmldoc.createElement("ServerURL");
			eServerURL.appendChild(this.m_xmldoc.createTextNode(this.ServerURL));
			this.m_xmlroot.appendChild(eServerURL);
		}
	}
}
