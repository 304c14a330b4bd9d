/*
 * Builds one Cell element under a given Sheet element, addressed by reference name or by row and
 * column; setValue stores encoded text in it and setNeedSubmit marks whether the browser submits
 * it.
 */
package SylaRia;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//REM Excel对象中的单元格
public class ExcelResCell
{
	private Document m_xmldoc;

	private Element m_XMLCellNode;

	/**
	 * Set only by the name constructor, so it stays null for cells created by row and column.
	 */
	protected String m_Name;

	protected int m_Row;

	protected int m_Col;
/** * 构造函数,用单元格引用名
*/
	public ExcelResCell(Document xmldoc, Element XMLSheetNode, String CellName)
	{
		m_xmldoc = xmldoc;
		m_Name = CellName;
		m_XMLCellNode = m_xmldoc.createElement("Cell");
		m_XMLCellNode.setAttribute("Name", CellName);
		XMLSheetNode.appendChild(m_XMLCellNode);
	}
/** * 构造函数,用行列号
*/
	public ExcelResCell(Document xmldoc, Element XMLSheetNode, int iRow, int iCol)
	{
		m_xmldoc = xmldoc;
		m_Row = iRow;
		m_Col = iCol;
		m_XMLCellNode = m_xmldoc.createElement("Cell");
		m_XMLCellNode.setAttribute("Row", String.valueOf(iRow));
		m_XMLCellNode.setAttribute("Col", String.valueOf(iCol));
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
		// Empty input becomes the marker "~E$" before encoding; null input throws
		// NullPointerException here.
		if (value.equals(""))
			value = "~E$";
		// Only setValue adds children, so removing the one existing text node makes a later call
		// replace the value instead of appending a second one.
		if (m_XMLCellNode.hasChildNodes())
			m_XMLCellNode.removeChild(m_XMLCellNode.getFirstChild());
		m_XMLCellNode.appendChild(m_xmldoc.createTextNode(FunctionLib.BS64Encode_UTF8(value)));
	}
/** * 设置浏览器端是否提交该单元格的数据。
 * @param  value True表示提交,False表示不提交。
*/
	public void setNeedSubmit(boolean value)
	{
		if (value)
			m_XMLCellNode.setAttribute("NeedSubmit", "true");
		else
			m_XMLCellNode.setAttribute("NeedSubmit", "false");
	}
}
