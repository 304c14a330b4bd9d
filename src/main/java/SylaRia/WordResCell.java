/*
 * Stores one table cell's value as a "Cell" element with Row and Col attributes, appended to the
 * passed node at construction. setValue Base64-encodes through FunctionLib and puts the result in
 * that element's text, and getValue decodes it back.
 */
package SylaRia;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//REM Word对象中的表格单元
public class WordResCell
{
	private Document m_xmldoc;

	private Element m_XMLCellNode;

	protected String m_Value;

	protected int m_Row;

	protected int m_Col;
/** * 构造函数
*/
	public WordResCell(Document xmldoc, Element XMLSheetNode, int iRow, int iCol)
	{
		m_xmldoc = xmldoc;
		m_Value = "";
		m_Row = iRow;
		m_Col = iCol;
		m_XMLCellNode = m_xmldoc.createElement("Cell");
		m_XMLCellNode.setAttribute("Col", String.valueOf(iCol));
		m_XMLCellNode.setAttribute("Row", String.valueOf(iRow));
		XMLSheetNode.appendChild(m_XMLCellNode);
	}
/** * 保存单元格数据。
 * @param  value 保存的数据。
 * @exception Exception
 * @exception java.io.IOException
*/
	public void setValue(String value)
		throws Exception, java.io.IOException
	{
		// An empty value is stored as the marker "~E$", and getValue turns that marker back into
		// "".
		if (value.equals(""))
			value = "~E$";
		m_Value = FunctionLib.BS64Encode_UTF8(value);
		// setValue adds only one text node, so removing the first child replaces the old value on
		// repeated calls.
		if (m_XMLCellNode.hasChildNodes())
			m_XMLCellNode.removeChild(m_XMLCellNode.getFirstChild());
		m_XMLCellNode.appendChild(m_xmldoc.createTextNode(m_Value));
	}
/** * 取出单元格数据。
 * @exception java.io.IOException
 * @exception javax.servlet.ServletException
*/
	public String getValue()
		throws javax.servlet.ServletException, java.io.IOException
	{
		String tmpValue = FunctionLib.BS64Decode_UTF8(m_Value);
		if (tmpValue.equals("~E$"))
			tmpValue = "";
		return tmpValue;
	}
}
