/*
 * Creates one Sheet element under the document root and hands out its cells, keeping each opened
 * cell in a list so that opening the same name or row/column again returns the existing object
 * instead of appending a second Cell element.
 */
package SylaRia;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//REM Excel对象中的工作表
public class ExcelResSheet {
    private Document m_xmldoc;
    private Element m_XMLSheetNode;
    /**
     * Holds every ExcelResCell opened through this sheet, in creation order; both open methods
     * search it.
     */
    private ArrayList m_Cells;
    protected String Name;

    public ExcelResSheet(Document xmldoc, Element xmlroot, String SheetName) {
        this.m_xmldoc = xmldoc;
        this.m_Cells = new ArrayList();
        this.Name = SheetName;
        this.m_XMLSheetNode = m_xmldoc.createElement("Sheet");
        this.m_XMLSheetNode.setAttribute("Name", SheetName);
        xmlroot.appendChild(this.m_XMLSheetNode);
    }
/** * 按引用名打开单元格,获取用于数据填充的单元格对象。
 * @param  CellName 单元格引用名,如 "B2"。
 * @return 返回可用于数据填充的单元格对象。
*/

    public ExcelResCell openCell(String CellName) {
        ExcelResCell cell;
        // Linear search from the newest cell backwards; a miss creates the Cell element and
        // records it, so calling openCell("B2") twice yields one element.
        for (int i = m_Cells.size() - 1; i >= 0; i--) {
            cell = (ExcelResCell) m_Cells.get(i);
            if (CellName.equals(cell.m_Name))
                return cell;
        }
        cell = new ExcelResCell(m_xmldoc, m_XMLSheetNode, CellName);
        m_Cells.add(cell);
        return cell;
    }
/** * 按行列号打开单元格,获取用于数据填充的单元格对象。
 * @param  Row 单元格所在的行号。
 * @param  Col 单元格所在的列号。
 * @return 返回可用于数据填充的单元格对象。
*/

    public ExcelResCell openCellXY(int Row, int Col) {
        ExcelResCell cell;
        for (int i = m_Cells.size() - 1; i >= 0; i--) {
            cell = (ExcelResCell) m_Cells.get(i);
            if (cell.m_Row == Row && cell.m_Col == Col)
                return cell;
        }
        cell = new ExcelResCell(m_xmldoc, m_XMLSheetNode, Row, Col);
        m_Cells.add(cell);
        return cell;
    }
}
