/*
 * Reads the body of a submitted HTTP request as XML, gives access to its sheets and HTML form
 * fields, and writes marker strings back to the response. Both constructors that take arguments
 * store the request and response and then call InitCommon. InitCommon parses the body and keeps
 * the root and the "HTMLFields" elements, and every lookup depends on that step. An object built
 * with the no-argument constructor therefore throws a NullPointerException on openSheet or
 * RequestFormField. Opened sheets are cached in Sheets under their encoded name.
 */
package SylaRia;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Excel 请求描述对象(请求模式)
 */
public class ExcelRequest {
	private Element m_xmlroot; //提交数据的XML根元素
	private NodeList m_htmlNode;

	private Document m_xmldoc; //XML文档对象
	private ArrayList Sheets = new ArrayList(); //已打开过的Sheet对象集合
	private HttpServletRequest m_request;
	private HttpServletResponse m_response;

	/**
	 * 构造函数
	 */
	public ExcelRequest() {
	}

	/**
	 * 构造函数 根据 HttpServletRequest 和 HttpServletResponse 两个参数进行初始化
	 */
	public ExcelRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception, IOException {
		this.m_request = request;
		this.m_response = response;
		InitCommon();
	}

	/**
	 * 构造函数 根据 JSP 的 PageContext 进行初始化
	 */
	public ExcelRequest(PageContext pageContext) throws Exception, IOException {
		this.m_request = (HttpServletRequest) pageContext.getRequest();
		this.m_response = (HttpServletResponse) pageContext.getResponse();
		InitCommon();
	}

	/**
	 * 打开指定的工作表
	 * @param SheetName    指定需要打开的工作表名
	 * @return ExcelReqSheet
	 * @exception Exception 指定的工作表不存在时抛出异常
	 */
	public ExcelReqSheet openSheet(String SheetName) throws IOException,
			Exception {
		ExcelReqSheet tmpSheet;

		// Sheet names in the XML are stored encoded, so the argument is encoded once. Both the
		// cache and the "Name" attributes are compared against that form.
		String EnSheetName = FunctionLib.BS64Encode_UTF8(SheetName);
		for (int i = (Sheets.size() - 1); i >= 0; i--) {
			tmpSheet = (ExcelReqSheet) Sheets.get(i);
			if (EnSheetName.equals(tmpSheet.Name)) {
				return tmpSheet;
			}
		}

		Node sheetNode = this.m_xmlroot.getFirstChild();
		for (; sheetNode != null; sheetNode = sheetNode.getNextSibling()) {
			if (sheetNode.getNodeType() == Node.ELEMENT_NODE) {
				String tmpSheetName = ((Element) sheetNode).getAttribute("Name");
				if (EnSheetName.equals(tmpSheetName)) {
					ExcelReqSheet FSheet = new ExcelReqSheet(sheetNode,
							EnSheetName);
					// tmpSheetName equals EnSheetName here, so Name keeps the encoded form that
					// getSheetName later decodes.
					FSheet.Name = tmpSheetName;
					Sheets.add(FSheet);
					return FSheet;
				}
			}
		}
		// The loop falls through only with sheetNode null, so a missing sheet always ends in this
		// exception.
		if (sheetNode == null) {
			throw new Exception(new StringBuffer(
					"OpenSheet() 方法失败。原因：SheetName参数指定的 \"").append(
					SheetName).append("\" 工作表不存在。").append(
					"说明：SylaRia.ExcelRequest 对象中仅包含在 ").append(
					"SylaRia.ExcelResponse 对象中打开并且当前Excel实际存在的工作表。")
					.toString());
		}
		return null;
	}

	/**
	 * 返回修改数据的响应结果
	 */
	public void returnOK() throws IOException {
		PrintWriter out = this.m_response.getWriter();
		out.print("<!--SOAOffice_ServerPage_SaveOK_6E93-->");
	}

	/**
	 * 向SOAOfficeX告知当前页面所需要的窗体宽度和高度
	 * @param Width     页面所需要的窗体宽度
	 * @param Height     页面所需要的窗体高度
	 */
	public void showPage(int Width, int Height) throws IOException {
		PrintWriter out = this.m_response.getWriter();
		// For example, showPage(400, 300) writes the marker ending in "_400_300-->".
		out.print(new StringBuffer("<!--SOAOffice_ServerPage_ShowSelf_8EA6_")
				.append(String.valueOf(Width)).append("_")
				.append(String.valueOf(Height)).append("-->").toString());
	}

	/**
	 * 获取页面域的数据
	 * @param Name    指定的页面域名称
	 * @return String   指定的页面域内容
	 * @exception Exception 页面域<Input>不存在时抛出异常
	 */
	public String RequestFormField(String Name) throws IOException, Exception {
		String result = "";
		String tmpName;
		boolean bFound = false;

		// Field names are matched upper-cased, so "name" and "NAME" find the same field.
		String EnName = FunctionLib.BS64Encode_UTF8(Name.toUpperCase());
		// Only the first HTMLFields element is searched. If the request has none, item(0) returns
		// null and this line throws a NullPointerException.
		Node inputNode = m_htmlNode.item(0).getFirstChild();
		for (; inputNode != null; inputNode = inputNode.getNextSibling()) {
			if (inputNode.getNodeType() == Node.ELEMENT_NODE) {
				tmpName = ((Element) inputNode).getAttribute("Name");
				if (EnName.equals(tmpName)) {
					try {
						bFound = true;
						String inputValue = inputNode.getFirstChild()
						.getNodeValue();
						result = FunctionLib.BS64Decode_UTF8(inputValue);
						return result;
					} catch (Exception e) {
						break;
					}
				}
			}
		}

		if (bFound == false) {
			throw new Exception(new StringBuffer(
					"RequestFormField() 方法失败。原因：Name参数指定的 \"").append(
					Name).append("\" 页面域<Input>不存在。").toString());
		}
		return "";
	}

	private void InitCommon() throws Exception, IOException {
		String reqStr = FunctionLib.getXML(m_request);
		reqStr = FunctionLib.hiddenFieldDecode(reqStr);

		java.io.ByteArrayInputStream xmlStream;
		javax.xml.parsers.DocumentBuilderFactory factory = null;
		javax.xml.parsers.DocumentBuilder builder = null;

		try {
			// getBytes() uses the platform default charset, so the parsed text depends on the
			// server's encoding.
			xmlStream = new java.io.ByteArrayInputStream(reqStr.getBytes());
			factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			// 禁止 DOCTYPE，防止外部实体注入
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			builder = factory.newDocumentBuilder();
			m_xmldoc = builder.parse(xmlStream);
			m_xmlroot = m_xmldoc.getDocumentElement();
			m_htmlNode = m_xmlroot
					.getElementsByTagName("HTMLFields");

		} catch (Exception e) {
			// Any parse or setup failure is replaced by this generic message, and the original
			// cause is not kept.
			throw new Exception("Failed to  create  ExcelRequest object.");
		}
	}

}
