/*
 * Reads the posted request body, parses it into a DOM once at construction, and then serves
 * lookups against that tree. InitCommon fills m_xmlroot and m_htmlNode, and openDataRegion and
 * RequestFormField only read from them, so an object made with the no-argument constructor has no
 * tree to search. Data region names are matched in the encoded "SOA_" form that WordResponse
 * writes. Opened regions are cached, so asking for a name twice returns the same
 * WordReqDataRegion. returnOK and showPage write only a marker comment to the response writer.
 */
package SylaRia;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** * SylaRia.WordRequest - 服务器端Word请求对象 * */
public class WordRequest
{
	/**
	 * Root of the parsed request; its direct element children are the data regions that
	 * openDataRegion scans by their Name attribute.
	 */
	private Element m_xmlroot;

	/**
	 * Every HTMLFields element under the root; RequestFormField reads only item(0).
	 */
	private NodeList m_htmlNode;

	private Document m_xmldoc;

	/**
	 * Regions already returned by openDataRegion; it is checked before the tree is scanned.
	 */
	private ArrayList m_DataRegions;

	private HttpServletRequest m_request;
	private HttpServletResponse m_response;
/** 
 * 构造函数
*/
	public WordRequest()
	{
		// Leaves the request, response and parsed tree unset, because only the other two
		// constructors call InitCommon.
		m_DataRegions = new ArrayList();
	}

	public WordRequest(HttpServletRequest request, HttpServletResponse response) throws Exception, java.io.IOException
	{
		m_DataRegions = new ArrayList();
		m_request = request;
		m_response = response;
		InitCommon();
	}

	public WordRequest(PageContext pageContext) throws Exception, java.io.IOException
	{
		m_DataRegions = new ArrayList();
		m_request = (HttpServletRequest) pageContext.getRequest();
		m_response = (HttpServletResponse) pageContext.getResponse();
		InitCommon();
	}
/** * 访问Word模板中的数据区,获取WordReqDataRegion对象。
* @param  DataRegionName 要打开的数据区名称。
* @return 类型:WordReqDataRegion,被成功打开的数据区对象。
* @exception Exception
 * @exception java.io.IOException
*/
	public WordReqDataRegion openDataRegion(String DataRegionName) throws java.io.IOException, Exception
	{
		WordReqDataRegion tmpDataRegion;
		// Built with the same "SOA_" prefix and FunctionLib.BS64Encode_UTF8 call as
		// WordResponse.defineDataRegion and openDataRegion, so "Total" is compared as the encoding
		// of "SOA_Total" on both sides.
		String EnDataRegionName = FunctionLib.BS64Encode_UTF8((new StringBuffer()).append("SOA_").append(DataRegionName).toString());
		if (m_DataRegions.size() > 0)
		{
			// The cache is searched newest first; a hit returns the existing object without
			// touching the tree.
			for (int i = m_DataRegions.size() - 1; i >= 0; i--)
			{
				tmpDataRegion = (WordReqDataRegion) m_DataRegions.get(i);
				if (EnDataRegionName.equals(tmpDataRegion.Name))
				{
					return tmpDataRegion;
				}
			}
		}
		Node DataRegionNode = m_xmlroot.getFirstChild();
		String tmpDataRegionName;
		// Only direct children of the root are checked, and non-element nodes such as whitespace
		// text are skipped.
		for (; DataRegionNode != null; DataRegionNode = DataRegionNode.getNextSibling())
			if (DataRegionNode.getNodeType() == Node.ELEMENT_NODE)
			{
				tmpDataRegionName = ((Element) DataRegionNode).getAttribute("Name");
				if (EnDataRegionName.equals(tmpDataRegionName))
				{
					WordReqDataRegion FDataRegion = new WordReqDataRegion(DataRegionNode, EnDataRegionName);
					FDataRegion.Name = tmpDataRegionName;
					m_DataRegions.add(FDataRegion);
					return FDataRegion;
				}
			}

		// The loop ends with a null node only when no child matched, so an unknown name throws
		// here.
		if (DataRegionNode == null)
			throw new Exception(
				(new StringBuffer()).append("openDataRegion() 方法失败。原因：DataRegionName参数指定的 \"").append(DataRegionName).append("\" 数据区不存在。").append("说明：SylaRia.WordRequest 对象中仅包含在 SylaRia.WordResponse 对象中打开并且当前Word中实际存在的数据区。").toString());
		else
			return null;
	}
/** * 告知浏览器,服务器成功接受并保存提交的文档。
 * @exception java.io.IOException
*/
	public void returnOK()
		throws java.io.IOException
	{
		PrintWriter out = m_response.getWriter();
		// The marker is written as-is with no newline, and it goes after any text already on the
		// same writer.
		out.print("<!--SOAOffice_ServerPage_SaveOK_6E93-->");
	}
/** * 告知浏览器,在浏览器页面内显示编辑器。
 * @param  Width 以像素为单位的浏览器页面内编辑器显示区域的宽度
 * @param  Height 以像素为单位的浏览器页面内编辑器显示区域的高度
 * @exception java.io.IOException
*/
	public void showPage(int Width, int Height)
		throws java.io.IOException
	{
		PrintWriter out = m_response.getWriter();
		// For example, showPage(800, 600) writes the marker followed by "_800_600-->".
		out.print((new StringBuffer()).append("<!--SOAOffice_ServerPage_ShowSelf_8EA6_").append(String.valueOf(Width)).append("_").append(String.valueOf(Height)).append("-->").toString());
	}
/** * 获取HTML页面中提交的FormField数值(表单域)。
* @param  Name 要获取数值的FormField(表单域)名称。
* @return 类型:字符串,返回的表单域取值。
*/
	public String RequestFormField(String Name)
		throws java.io.IOException, Exception
	{
		String result = "";
		String tmpName = "";
		boolean bFound = false;
		// The argument is upper-cased before encoding, so "title" and "TITLE" look up the same
		// stored name.
		String EnName = FunctionLib.BS64Encode_UTF8(Name.toUpperCase());
		// Only the direct children of the first HTMLFields element are searched.
		Node inputNode = m_htmlNode.item(0).getFirstChild();
		for (; inputNode != null; inputNode = inputNode.getNextSibling())
			if (inputNode.getNodeType() == Node.ELEMENT_NODE)
			{
				tmpName = ((Element) inputNode).getAttribute("Name");
				if (EnName.equals(tmpName))
					try
					{
						bFound = true;
						// The value is the first child node of the matching element, decoded with
						// FunctionLib.BS64Decode_UTF8.
						String inputValue = inputNode.getFirstChild().getNodeValue();
						result = FunctionLib.BS64Decode_UTF8(inputValue);
						return result;
					} catch (Exception e )
					{
						// The break leaves bFound true, so an element with no child or an
						// undecodable value makes the method return "" instead of throwing.
						break;
					}
			}

		// An exception is thrown only when no child element carries the encoded name.
		if (!bFound)
			throw new Exception((new StringBuffer()).append("RequestFormField() 方法失败。原因：Name参数指定的 \"").append(Name).append("\" 页面域<Input>不存在。").toString());
		else
			return "";
	}

	private void InitCommon()
		throws Exception, java.io.IOException
	{
		String reqStr = FunctionLib.getXML(m_request);
		reqStr = FunctionLib.hiddenFieldDecode(reqStr);
		try
		{
			// String.getBytes() uses the platform default charset here, so the parser sees the
			// decoded text in that encoding.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(reqStr.getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 请求数据来自客户端,不解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Along with the three features above, this keeps entity references unexpanded while
			// parsing client-supplied XML.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			m_xmldoc = builder.parse(inputStream);
			m_xmlroot = m_xmldoc.getDocumentElement();
			m_htmlNode = m_xmlroot.getElementsByTagName("HTMLFields");
		} catch (Exception e )
		{
			// Any failure while parsing or configuring the factory is replaced by this message,
			// and the original exception is not kept.
			throw new Exception("Failed to  create  ExcelRequest object.");
		}
	}
}
