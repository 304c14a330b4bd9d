/*
 * Builds a "Table" element, tagged with its index, under the document's root element, and hands
 * out WordResCell objects that add "Cell" children to it. openCell returns the cell already opened
 * for a row and column or creates a new one, so through this class each pair gets one Cell
 * element. autoIncFromRow marks the row where numbering starts.
 */
package SylaRia;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//REM Word对象中的表格
public class WordResTable {
    private Document m_xmldoc;

    /**
     * Raw list of WordResCell in creation order, filled only by openCell.
     */
    private ArrayList m_Cells;

    private Element m_XMLTableNode;

    private int m_Index;

    public WordResTable(Document xmldoc, int iTableIndex) {
        m_Cells = new ArrayList();
        m_xmldoc = xmldoc;
        m_Index = iTableIndex;
        m_XMLTableNode = m_xmldoc.createElement("Table");
        m_XMLTableNode.setAttribute("Index", String.valueOf(iTableIndex));
        // The document must already have a root element before any table is constructed.
        Element rootNode = m_xmldoc.getDocumentElement();

        rootNode.appendChild(m_XMLTableNode);
    }
/** * 返回表格对象的索引。
 * @return 类型:Integer 表格索引
*/

    public int getIndex() {
        return m_Index;
    }
/** * 打开指定行和列的表格单元,获取用于数据填充的表格对象。
 * @param  Row 要打开单元格所在的行号。
 * @param  Col 要打开单元格所在的列号。
 * @return 返回指定单元格,可用于数据填充的表格单元对象。
*/

    public WordResCell openCell(int Row, int Col) {
        WordResCell cell;
        WordResCell newCell;
        if (m_Cells.size() > 0) {
            // Linear search from the newest cell back. For example, opening (2,3) twice returns
            // the same object and adds a single Cell element.
            for (int i = m_Cells.size() - 1; i >= 0; i--) {
                cell = (WordResCell) m_Cells.get(i);
                if (cell.m_Row == Row && cell.m_Col == Col) {
                    return cell;
                }
            }

        }
        newCell = new WordResCell(m_xmldoc, m_XMLTableNode, Row, Col);
        m_Cells.add(newCell);
        return newCell;
    }
/** * 表格的第一行序号为1,如果在表格的下面追加新行,并按照原第一行的格式显示每行的行号,可使用本方法。本方法的具体使用方法如下:
 * 1：在Word模板中指定 第N行 为需要自动生成编号的起始序号行;
 * 2：返回数据页,使用openTable,并调用本方法;e.g. openTable(1).autoIncFromRow(N);
*/

    public void autoIncFromRow(int Row) {
        // Each call appends another AutoIncFromRow element, so calling it twice leaves two.
        Element AutoIncFromRowNode = m_xmldoc.createElement("AutoIncFromRow");
        AutoIncFromRowNode.appendChild(m_xmldoc.createTextNode(String.valueOf(Row)));
        m_XMLTableNode.appendChild(AutoIncFromRowNode);
    }
}
