/*
 * Wraps one sheet element of the submitted XML and returns cell objects built from its child
 * elements, found either by the "Name" attribute or by the "Row" and "Col" attributes. Each cell
 * found is appended to Cells, and later lookups search that list, newest first, before scanning
 * the XML again. Name and coordinates are cached separately: a cell opened by name is stored with
 * Row and Col 0, and one opened by coordinates gets Name "null". Opening the same cell the other
 * way therefore scans again and adds a second entry.
 */
package SylaRia;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Excel 工作表对象(请求模式)
 * @see ExcelRequest#openSheet(String)
 */
public class ExcelReqSheet {
	protected String Name;     //表名
	private Node m_XMLSheetNode; //XML 表节点
	private ArrayList Cells = new ArrayList(); //已打开过的 Cell 集合

	/**
	 * 构造函数
	 */
	public ExcelReqSheet()throws IOException,Exception{

	}

	/**
	 * 构造函数
	 */
	public ExcelReqSheet(Node XMLSheetNode, String SheetName) throws IOException,
			Exception {
		this.Name = SheetName;
		this.m_XMLSheetNode = XMLSheetNode;

	}

	/**
	 * 取工作表名
	 * @return String 
	 */
	public String getSheetName() throws Exception, IOException {
		// Name holds the encoded form set by ExcelRequest.openSheet, so it is decoded before it is
		// returned.
		return FunctionLib.BS64Decode_UTF8(Name);
	}

	/**
	 * 根据指定的单元格引用位置打开指定的单元格，以便读取单元格的值
	 * @param CellName    指定需要打开的单元格引用名
	 * @return ExcelReqCell
	 * @exception Exception - 当 CellName 指定的是区域或单元格不存在时抛出异常
	 */
	public ExcelReqCell openCell(String CellName) throws IOException, Exception {
		ExcelReqCell tmpCell;

		for (int i = (Cells.size() - 1); i >= 0; i--) {
			tmpCell = (ExcelReqCell)Cells.get(i);
			if (CellName.equals(tmpCell.Name)) {
				return tmpCell;
			}
		}

		// This is checked only after a cache miss; a range like "A1:B2" is rejected because each
		// cell element stands for one cell.
		if (CellName.indexOf(":") >= 0) {
			throw new Exception(new StringBuffer(
					"OpenCell() 方法失败。原因：CellName参数指定的 \"").append(
					CellName).append("\" 是包含若干单元格的区域。").append(
					"说明：SylaRia.ExcelRequest 对象中的 Cell ")
					.append("只能代表单个单元格提交数据。").toString());
		}

		Node cellNode = m_XMLSheetNode
				.getFirstChild();
		for (; cellNode != null; cellNode = cellNode.getNextSibling()) {
			if (cellNode.getNodeType() == Node.ELEMENT_NODE) {
				String tmpCellName = ( (Element) cellNode).getAttribute("Name");
				// The match is exact and case-sensitive, so "a1" does not find a cell named "A1".
				if (CellName.equals(tmpCellName)) {
					ExcelReqCell FCell = new ExcelReqCell(cellNode, CellName);
					Cells.add(FCell);
					return FCell;
				}
			}
		}
		// The loop ends without returning only once cellNode is null, so reaching this point
		// always throws and the null return is never reached.
		if (cellNode == null) {
				throw new Exception(new StringBuffer(
						"OpenCell() 方法失败。原因：CellName参数指定的 \"").append(
						CellName).append("\" 单元格不存在。")
						.append("说明：SylaRia.ExcelRequest 对象中仅包含在 ").append(
								"SylaRia.ExcelResponse 对象中赋值 NeedSubmit=true ").append(
										"并且当前工作表中实际存在的单元格。").toString());
		}
		return null;
	}


	/**
	 * 根据指定的单元格行列号位置打开指定的单元格，以便读取单元格的值
	 * @param Row     指定需要打开的单元格行号。
	 * @param Col     指定需要打开的单元格列号。
	 * @return ExcelReqCell
	 */
	public ExcelReqCell openCellXY(int Row, int Col) throws IOException,
			Exception {
		ExcelReqCell tmpCell;
		String sRow = String.valueOf(Row);
		String sCol = String.valueOf(Col);

		for (int i = (Cells.size() - 1); i >= 0; i--) {
			tmpCell = (ExcelReqCell)Cells.get(i);
			if ( (Row == tmpCell.Row) && (Col == tmpCell.Col)) {
				return tmpCell;
			}
		}

		Node cellNode = this.m_XMLSheetNode
				.getFirstChild();
		for (; cellNode != null; cellNode = cellNode.getNextSibling()) {
			if (cellNode.getNodeType() == Node.ELEMENT_NODE) {
				String tmpCellRow = ( (Element) cellNode).getAttribute("Row");
				String tmpCellCol = ( (Element) cellNode).getAttribute("Col");
				// The ints are compared as decimal strings, so an attribute written as "05" does
				// not match Row 5.
				if ( (sRow.equals(tmpCellRow))&&(sCol.equals(tmpCellCol))) {
					ExcelReqCell FCell = new ExcelReqCell(cellNode, Row, Col);
					Cells.add(FCell);
					return FCell;
				}
			}
		}

		if (cellNode == null) {
				throw new Exception(new StringBuffer(
						"OpenCellXY() 方法失败。原因：参数 Row=").append(sRow).append(
						",Col=").append(sCol).append(" 指定的单元格不存在。 ").append(
						"说明：SylaRia.ExcelRequest 对象中仅包含在 ").append(
						"SylaRia.ExcelResponse 对象中赋值 NeedSubmit=true ").append(
						"并且当前工作表中实际存在的单元格。").toString());
		}
		return null;
	}

	/**
	 * 判断单元格是否存在，方法同 openCellXY 完全一致，区别在于本方法仅用于判断单元格是否存在
	 * @param Col     指定需要打开的单元格列号。
	 * @return boolean  
	 */
	public boolean CellExists(int Row, int Col) throws IOException,
	Exception {
ExcelReqCell tmpCell;
String sRow = String.valueOf(Row);
String sCol = String.valueOf(Col);

for (int i = (Cells.size() - 1); i >= 0; i--) {
	tmpCell = (ExcelReqCell)Cells.get(i);
	if ( (Row == tmpCell.Row) && (Col == tmpCell.Col)) {
		return true;
	}
}

Node cellNode = this.m_XMLSheetNode
		.getFirstChild();
for (; cellNode != null; cellNode = cellNode.getNextSibling()) {
	if (cellNode.getNodeType() == Node.ELEMENT_NODE) {
		String tmpCellRow = ( (Element) cellNode).getAttribute("Row");
		String tmpCellCol = ( (Element) cellNode).getAttribute("Col");
		if ( (sRow.equals(tmpCellRow))&&(sCol.equals(tmpCellCol))) {
			// Besides answering, a found cell is cached, so a following openCellXY for the same
			// position returns it from Cells.
			ExcelReqCell FCell = new ExcelReqCell(cellNode, Row, Col);
			Cells.add(FCell);
			return true;
		}
	}
}

if (cellNode == null) {
	return false;
}
return false;
	}

}
