package SylaRia;

import java.io.IOException;

import org.w3c.dom.Node;

/**
 * Excel 单元格对象(请求模式)
 * @see  ExcelReqSheet#openCell(String)
 * @see  ExcelReqSheet#openCellXY(int, int)
 */
public class ExcelReqCell {
	protected String Name; //单元格引用名
	protected int Row;     //单元行号(单元格引用名和行列号两者有一个非空)
	protected int Col;     //单元列号
	protected String Value; //单元格值
	private Node m_XMLCellNode; //XML 单元格节点

	public ExcelReqCell(){

	}

	/**
	 * 构造函数 用 Excel 表达式表示的单元格进行初始化
	 */
	public ExcelReqCell(Node XMLCellNode,String CellName) throws Exception,IOException{
		Row = 0;
		Col = 0;
		Value="";  //单元格的值,此处进行了初始化
		Name=CellName; //单元格的引用名

		String cellValue = "";
		m_XMLCellNode = XMLCellNode;
		Node cellValueNode=m_XMLCellNode.getFirstChild();
		try {
			cellValue = cellValueNode.getNodeValue();
			Value = FunctionLib.BS64Decode_UTF8(cellValue);
		} catch (Exception e1) {
			Value = "";
		}
	}

	/**
	 * 构造函数 用行列数值表示的单元格进行初始化
	 */
	public ExcelReqCell(Node XMLCellNode,int Row,int Col) throws Exception,IOException{
		this.Row=Row;
		this.Col=Col;
		Value=""; //单元格的值,此处进行了初始化
		Name="null";  //单元格的引用名

		String cellValue = "";
		m_XMLCellNode = XMLCellNode;
		Node cellValueNode=m_XMLCellNode.getFirstChild();
		try {
			cellValue = cellValueNode.getNodeValue();
			Value = FunctionLib.BS64Decode_UTF8(cellValue);
		} catch (Exception e1) {
			Value = "";
		}
	}

	/**
	 * 返回当前Excel 单元格的值
	 * @return String 单元格的值
	 */
	public String getValue(){
		return Value;
	}
}
