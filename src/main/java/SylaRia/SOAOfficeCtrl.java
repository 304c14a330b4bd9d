/*
 * Builds an XML settings document for a browser-side office control and writes it into the page as
 * one hidden form field. Each constructor resets the public settings to defaults and parses an
 * empty SOAOfficeCtrl root into the shared m_xmldoc and m_xmlroot. The caller sets the public
 * fields and may call assign, then calls webOpen or webCreateNew once. That call copies every
 * non-default setting into the root through BeforeOutPut, adds one command element, and serializes
 * and encodes the tree. The result goes out through the servlet response writer or the JSP writer,
 * chosen by the constructor used.
 */
package SylaRia;

import java.awt.Color;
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

/**
 * SOAOfficeCtrl ActiveX控件类
 */
public class SOAOfficeCtrl {
	/**
	 * Public settings read only by BeforeOutPut; one is written to the XML only when it differs
	 * from the default InitCommon gives it, so an untouched field adds nothing.
	 */
	public String SaveDocURL;
	public String SaveDataURL;
	public String SaveHtmlURL;
	public String Server;
	public String ServerPort;
	public int BorderStyle;
	public Color BorderColor;
	public int MainStyle;
	public boolean Titlebar;
	public Color TitlebarColor;
	public Color TitlebarTextColor;
	public boolean Menubar;
	public int MenubarStyle;
	public Color MenubarColor;
	public Color MenubarTextColor;
	public boolean Toolbars;
	public boolean CanCopy;
	public String Caption;
	public int AllowPrintCopies;
	public int SaveDocMaxSize;
	public boolean EncryptDocument;
	public Color ConcurrentColor1;
	public Color ConcurrentColor2;
	public String ServerURL;
	public String FileTitle;

	/**
	 * Markup from the last assign call, printed before the hidden field.
	 */
	private String m_DataSourceStr;
	/**
	 * Settings tree shared by BeforeOutPut and the two output methods; it lives for the life of
	 * this instance.
	 */
	private Document m_xmldoc;
	private Element m_xmlroot;
	private HttpServletResponse m_Response;
	private PageContext m_PageContext;
	/**
	 * One-shot flag: true after InitCommon, cleared by the first webOpen or webCreateNew, so later
	 * calls return without output.
	 */
	private boolean m_bCanUse;
	/**
	 * Output route: 0 means m_Response.getWriter(), 1 means m_PageContext.getOut().
	 */
	private int cIndex;

    /**
     * ActiveX控件构造函数
     * @throws IOException Exception
     */
	public SOAOfficeCtrl() throws IOException {
	}

     /**
      * 控件网页输出HttpServletResponse
      * @param httpservletresponse HttpServletResponse
     * @throws IOException Exception
     */
	public SOAOfficeCtrl(HttpServletResponse httpservletresponse) throws IOException {
		// Without a PageContext, output must go through the response writer, hence cIndex 0.
		m_Response = httpservletresponse;
		cIndex = 0;
		InitCommon();
	}

     /**
      * 控件网页输出PageContext
      * @param pageContext PageContext
     * @throws IOException Exception
     */
	public SOAOfficeCtrl(PageContext pageContext) throws IOException {
		m_PageContext = pageContext;
		// The response is still kept so that both routes hold a response object.
		m_Response = (HttpServletResponse) m_PageContext.getResponse();
		// Within a JSP, writing through the page's JspWriter places the markup at the point of the
		// call in the page's own output.
		cIndex = 1;
		InitCommon();
	}

     /**
      * 供网页端与控件端交换数据
      * @param SourceObj Object
     * @throws Exception
     * @throws IOException Exception
     */
	public void assign(Object SourceObj) throws Exception, IOException {
		// The match is on the exact runtime class name, so subclasses are not recognised and any
		// other type leaves m_DataSourceStr unchanged; a null argument throws NullPointerException
		// here.
		String resobjClassName = SourceObj.getClass().getName();
		if ("SylaRia.ExcelResponse".equals(resobjClassName)) {
			m_DataSourceStr = ((ExcelResponse) SourceObj).FillData();
		}
		if ("SylaRia.WordResponse".equals(resobjClassName)) {
			m_DataSourceStr = ((WordResponse) SourceObj).FillData();
		}
	}

     /**
      * 新建EXCEL或Word文档
      * @param UserName String 用户名
      * @param ProgID String
      * @param Document String 文档名称
     * @throws Exception
     * @throws IOException Exception
     */
	public void webCreateNew(String Document, String UserName, String ProgID)
			throws Exception, IOException {
		// A second call on the same instance returns here, so BeforeOutPut never appends a
		// duplicate set of setting elements to the root.
		if (!m_bCanUse) {
			return;
		}
		m_bCanUse = false;
		BeforeOutPut();
		// Null fails the first test and is caught by the second, so both null and empty become the
		// literal "(null)".
		if ("".equals(Document) || Document == null) {
			Document = "(null)";
		}
		if ("".equals(UserName) || UserName == null) {
			UserName = "(null)";
		}
		if ("".equals(ProgID) || ProgID == null) {
			ProgID = "(null)";
		}
		Element eWebCreateNew = m_xmldoc.createElement("WebCreateNew");
		eWebCreateNew.setAttribute("FileName", Document);
		// The user name goes through FunctionLib.BS64Encode_UTF8, while the file name and ProgID
		// go into the XML as given.
		eWebCreateNew.setAttribute("UserName", FunctionLib
				.BS64Encode_UTF8(UserName));
		eWebCreateNew.setAttribute("ProgID", ProgID);
		m_xmlroot.appendChild(eWebCreateNew);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		XmlWriter xw = new XmlWriter(os);
		xw.print(m_xmldoc);
		// toString() decodes the bytes with the platform default charset.
		String responseXML = os.toString();
		// The whole XML is carried to the browser as the value of a hidden input named
		// __VIEWSTATEFCTRL, after FunctionLib.hiddenFieldEncode.
		responseXML = new StringBuffer(
				"<input type=\"hidden\" name=\"__VIEWSTATEFCTRL\" value=\"")
				.append(FunctionLib.hiddenFieldEncode(responseXML)).append(
						"\" />").toString();

		if (cIndex == 0) {
			PrintWriter out = m_Response.getWriter();
			// The reference check skips this print only while m_DataSourceStr still holds the
			// empty literal set in InitCommon; a string from assign is printed.
			if (m_DataSourceStr != "") {
				out.print(m_DataSourceStr);
			}
			out.print(responseXML);
		} else {
			JspWriter jspOut = m_PageContext.getOut();
			if (m_DataSourceStr != "") {
				jspOut.print(m_DataSourceStr);
			}
			jspOut.print(responseXML);
		}
	}

     /**
      * 打开EXCEL或Word文档
      * @param Document String 文档名称
      * @param WorkMode int 打开模式
      * @param UserName String 用户名
      * @param ProgID String
     * @throws Exception
     * @throws IOException Exception
     */
	public void webOpen(String Document, int WorkMode, String UserName,
			String ProgID) throws Exception, IOException {
		// Same one-shot guard as webCreateNew: only the first output call on an instance writes
		// anything.
		if (!m_bCanUse) {
			return;
		}
		m_bCanUse = false;
		BeforeOutPut();
		if ("".equals(Document) || Document == null) {
			Document = "(null)";
		}
		if ("".equals(UserName) || UserName == null) {
			UserName = "(null)";
		}
		if ("".equals(ProgID) || ProgID == null) {
			ProgID = "(null)";
		}
		Element eWebOpen = m_xmldoc.createElement("WebOpen");
		eWebOpen.setAttribute("FileName", Document);
		// WorkMode goes out as its decimal text, for example 2 becomes "2".
		eWebOpen.setAttribute("WorkMode", String.valueOf(WorkMode));

		eWebOpen.setAttribute("UserName", FunctionLib
				.BS64Encode_UTF8(UserName));

		eWebOpen.setAttribute("ProgID", ProgID);

		m_xmlroot.appendChild(eWebOpen);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		XmlWriter xw = new XmlWriter(os);
		xw.print(m_xmldoc);
		String responseXML = os.toString();
		responseXML = new StringBuffer(
				"<input type=\"hidden\" name=\"__VIEWSTATEFCTRL\" value=\"")
				.append(FunctionLib.hiddenFieldEncode(responseXML)).append(
				"\" />").toString();

		// Identical output path to webCreateNew, with a WebOpen element instead of WebCreateNew.
		if (cIndex == 0) {
			PrintWriter out = m_Response.getWriter();
			if (m_DataSourceStr != "") {
				out.print(m_DataSourceStr);
			}
			out.print(responseXML);
		} else {
			JspWriter jspOut = m_PageContext.getOut();
			if (m_DataSourceStr != "") {
				jspOut.print(m_DataSourceStr);
			}
			jspOut.print(responseXML);
		}
	}

	/**
	 * Shared by both writer-taking constructors; the no-argument constructor skips it, which
	 * leaves m_bCanUse false and the tree null, so output calls on such an instance return at
	 * once.
	 */
	private void InitCommon() throws IOException {
		SaveDocURL = "";
		SaveDataURL = "";
		SaveHtmlURL = "";
		Server = "";
		ServerPort = "";
		BorderStyle = 1;
		BorderColor = null;
		MainStyle = 0;
		Titlebar = true;
		TitlebarColor = null;
		TitlebarTextColor = null;
		Menubar = true;
		MenubarStyle = 0;
		MenubarColor = null;
		MenubarTextColor = null;
		Toolbars = true;
		CanCopy = true;
		Caption = "";
		AllowPrintCopies = 0;
		SaveDocMaxSize = 0;
		EncryptDocument = false;
		ConcurrentColor1 = null;
		ConcurrentColor2 = null;
		ServerURL = "";
		FileTitle = "";
		m_DataSourceStr = "";
		m_bCanUse = true;
		// If parsing throws, the exception is discarded and m_xmldoc and m_xmlroot stay null.
		try {
			String initStr = "<?xml version=\"1.0\" encoding=\"GB2312\"?>"
					+ "<SOAOfficeCtrl></SOAOfficeCtrl>";
			ByteArrayInputStream initStream = new ByteArrayInputStream(initStr
					.getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			this.m_xmldoc = builder.parse(initStream);
			this.m_xmlroot = this.m_xmldoc.getDocumentElement();
		} catch (Exception e) {
		}
	}

	/**
	 * Packs the colour as red + 256*green + 65536*blue, ignoring alpha; for example Color(1,2,3)
	 * gives 1 + 512 + 196608 = 197121, and pure blue gives 16711680.
	 */
	private int getOleColor(Color rgbColor) {
		return rgbColor.getRed() + 256 * rgbColor.getGreen() + 65536
				* rgbColor.getBlue();
	}

	/**
	 * Each check compares a field against its InitCommon default and appends a child element to
	 * the root only on a difference, so the order of elements follows the order of these checks;
	 * an empty string field is skipped, while a null one fails the equals test and is written.
	 */
	private void BeforeOutPut() throws Exception {
		int ole_color = 0;
		if (!"".equals(SaveDocURL)) {
			Element eSaveDocURL = m_xmldoc.createElement("SaveDocURL");
			eSaveDocURL.appendChild(m_xmldoc.createTextNode(SaveDocURL));
			m_xmlroot.appendChild(eSaveDocURL);
		}
		if (!"".equals(SaveDataURL)) {
			Element eSaveDataURL = m_xmldoc.createElement("SaveDataURL");
			eSaveDataURL.appendChild(m_xmldoc.createTextNode(SaveDataURL));
			m_xmlroot.appendChild(eSaveDataURL);
		}
		if (!"".equals(SaveHtmlURL)) {
			Element eSaveHtmlURL = m_xmldoc.createElement("SaveHtmlURL");
			eSaveHtmlURL.appendChild(m_xmldoc.createTextNode(SaveHtmlURL));
			m_xmlroot.appendChild(eSaveHtmlURL);
		}
		if (!"".equals(Server)) {
			Element eServer = m_xmldoc.createElement("Server");
			eServer.appendChild(m_xmldoc.createTextNode(Server));
			m_xmlroot.appendChild(eServer);
		}
		if (!"".equals(ServerPort)) {
			Element eServerPort = m_xmldoc.createElement("ServerPort");
			eServerPort.appendChild(m_xmldoc.createTextNode(ServerPort));
			m_xmlroot.appendChild(eServerPort);
		}
		// BorderStyle's default is 1, unlike the other int styles whose default is 0.
		if (BorderStyle != 1) {
			Element eBorderStyle = m_xmldoc.createElement("BorderStyle");
			eBorderStyle.appendChild(m_xmldoc.createTextNode(String
					.valueOf(BorderStyle)));
			m_xmlroot.appendChild(eBorderStyle);
		}
		if (BorderColor != null) {
			ole_color = getOleColor(BorderColor);
			Element eBorderColor = m_xmldoc.createElement("BorderColor");
			eBorderColor.appendChild(m_xmldoc
					.createTextNode(String.valueOf(ole_color)));
			m_xmlroot.appendChild(eBorderColor);
		}
		if (MainStyle != 0) {
			Element eMainStyle = m_xmldoc.createElement("MainStyle");
			eMainStyle.appendChild(m_xmldoc.createTextNode(String
					.valueOf(MainStyle)));
			m_xmlroot.appendChild(eMainStyle);
		}
		// Boolean options default to true and are written only when turned off, always as the text
		// "0".
		if (Titlebar != true) {
			Element eTitlebar = m_xmldoc.createElement("Titlebar");
			eTitlebar.appendChild(m_xmldoc.createTextNode("0"));
			m_xmlroot.appendChild(eTitlebar);
		}
		if (TitlebarColor != null) {
			ole_color = getOleColor(TitlebarColor);
			Element eTitlebarColor = m_xmldoc.createElement("TitlebarColor");
			eTitlebarColor.appendChild(m_xmldoc
					.createTextNode(String.valueOf(ole_color)));
			m_xmlroot.appendChild(eTitlebarColor);
		}
		if (TitlebarTextColor != null) {
			ole_color = getOleColor(TitlebarTextColor);
			Element eTitlebarTextColor = m_xmldoc
					.createElement("TitlebarTextColor");
			eTitlebarTextColor.appendChild(m_xmldoc
					.createTextNode(String.valueOf(ole_color)));
			m_xmlroot.appendChild(eTitlebarTextColor);
		}
		if (Menubar != true) {
			Element eMenubar = m_xmldoc.createElement("Menubar");
			eMenubar.appendChild(m_xmldoc.createTextNode("0"));
			m_xmlroot.appendChild(eMenubar);
		}
		if (MenubarStyle != 0) {
			Element eMenubarStyle = m_xmldoc.createElement("MenubarStyle");
			eMenubarStyle.appendChild(m_xmldoc.createTextNode(String
					.valueOf(MenubarStyle)));
			m_xmlroot.appendChild(eMenubarStyle);
		}
		if (MenubarColor != null) {
			ole_color = getOleColor(MenubarColor);
			Element eMenubarColor = m_xmldoc.createElement("MenubarColor");
			eMenubarColor.appendChild(m_xmldoc
					.createTextNode(String.valueOf(ole_color)));
			m_xmlroot.appendChild(eMenubarColor);
		}
		if (MenubarTextColor != null) {
			ole_color = getOleColor(MenubarTextColor);
			Element eMenubarTextColor = m_xmldoc
					.createElement("MenubarTextColor");
			eMenubarTextColor.appendChild(m_xmldoc
					.createTextNode(String.valueOf(ole_color)));
			m_xmlroot.appendChild(eMenubarTextColor);
		}
		if (Toolbars != true) {
			Element eToolbars = m_xmldoc.createElement("Toolbars");
			eToolbars.appendChild(m_xmldoc.createTextNode("0"));
			m_xmlroot.appendChild(eToolbars);
		}
		if (CanCopy != true) {
			Element eCanCopy = m_xmldoc.createElement("CanCopy");
			eCanCopy.appendChild(m_xmldoc.createTextNode("0"));
			m_xmlroot.appendChild(eCanCopy);
		}
		if (!"".equals(Caption)) {
			Element eCaption = m_xmldoc.createElement("Caption");
			// Caption and FileTitle are passed through FunctionLib.BS64Encode_UTF8; the URL and
			// server strings are written as given.
			eCaption.appendChild(m_xmldoc.createTextNode(FunctionLib
					.BS64Encode_UTF8(Caption)));
			m_xmlroot.appendChild(eCaption);
		}
		// Any non-zero count is written, negatives included.
		if (AllowPrintCopies != 0) {
			Element eAllowPrintCopies = m_xmldoc
					.createElement("AllowPrintCopies");
			eAllowPrintCopies.appendChild(m_xmldoc.createTextNode(String
					.valueOf(AllowPrintCopies)));
			m_xmlroot.appendChild(eAllowPrintCopies);
		}
		// Unlike AllowPrintCopies, only a positive size is written; zero and negatives are both
		// left out.
		if (SaveDocMaxSize > 0) {
			Element eSaveDocMaxSize = m_xmldoc.createElement("SaveDocMaxSize");
			eSaveDocMaxSize.appendChild(m_xmldoc.createTextNode(String
					.valueOf(SaveDocMaxSize)));
			m_xmlroot.appendChild(eSaveDocMaxSize);
		}
		// Defaults to false, so it is written only when on, as "1".
		if (EncryptDocument) {
			Element eEncryptDocument = m_xmldoc
					.createElement("EncryptDocument");
			eEncryptDocument.appendChild(m_xmldoc.createTextNode("1"));
			m_xmlroot.appendChild(eEncryptDocument);
		}
		if (ConcurrentColor1 != null) {
			ole_color = getOleColor(ConcurrentColor1);
			Element eConcurrentColor1 = m_xmldoc
					.createElement("ConcurrentColor1");
			eConcurrentColor1.appendChild(m_xmldoc
					.createTextNode(String.valueOf(ole_color)));
			m_xmlroot.appendChild(eConcurrentColor1);
		}
		if (ConcurrentColor2 != null) {
			ole_color = getOleColor(ConcurrentColor2);
			Element eConcurrentColor2 = m_xmldoc
					.createElement("ConcurrentColor2");
			eConcurrentColor2.appendChild(m_xmldoc
					.createTextNode(String.valueOf(ole_color)));
			m_xmlroot.appendChild(eConcurrentColor2);
		}
		if (!"".equals(ServerURL)) {
			Element eServerURL = m_xmldoc.createElement("ServerURL");
			eServerURL.appendChild(m_xmldoc.createTextNode(ServerURL));
			m_xmlroot.appendChild(eServerURL);
		}
		if (!"".equals(FileTitle)) {
			Element eFileTitle = m_xmldoc.createElement("FileTitle");
			eFileTitle.appendChild(m_xmldoc.createTextNode(FunctionLib
					.BS64Encode_UTF8(FileTitle)));
			m_xmlroot.appendChild(eFileTitle);
		}
	}
}
