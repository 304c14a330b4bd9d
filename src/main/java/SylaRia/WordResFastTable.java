/*
 * Collects table cell text row by row and writes it into one FastTable element under the document
 * root. The constructor takes the column count from the FormatRange rectangle and appends the
 * element at once. Callers call pushCellText exactly that many times per row, close each row with
 * nextRow, and finish with render. render sets RowsCount and appends the whole buffer as encoded
 * text. The counters enforce this order by throwing on a partial row or on an empty table.
 */
package SylaRia;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//REM Word对象中的表格
public class WordResFastTable {
    private Document m_xmldoc;
    private Element m_XMLTableNode;

    private String m_FormatRange;

    /**
     * Cells separated by tabs and rows ended by "\r\n"; it is encoded only once, in render.
     */
    private StringBuffer m_CellValues;

    /**
     * m_PushedCount counts every cell pushed, and m_PushedRowCount counts cells in the row that is
     * still open.
     */
    private int m_PushedCount;
    private int m_PushedRowCount;

    private int m_ColCount;

    private int m_Index;

    private Element m_xmlroot;
/** * 构造函数
 * @param  xmldoc xml文档对象。
 * @param  iTableIndex 要打开的表格索引。
 * @param  FormatRange A1格式的单元格区域字符串。
 * @exception java.io.IOException
 * @exception Exception
*/
    public WordResFastTable(Document xmldoc, int iTableIndex, String FormatRange)
            throws Exception, java.io.IOException {
        this.m_xmldoc = xmldoc;
        this.m_CellValues = new StringBuffer();
        this.m_PushedCount = 0;
        this.m_PushedRowCount = 0;
        this.m_FormatRange = FormatRange;
        this.m_Index = iTableIndex;

        // for fetching the object property
        this.Index = this.m_Index;
        this.FormatRange = this.m_FormatRange;
        ExcelRect rc = new ExcelRect(FormatRange);
        if (rc.IsValid()) {
            // For a rectangle with left 1 and right 5, this gives 5 columns per row.
            this.m_ColCount = rc.right - rc.left + 1;

            // The element goes under the document root at construction, before any data is pushed.
            this.m_XMLTableNode = this.m_xmldoc.createElement("FastTable");
            this.m_xmlroot = this.m_xmldoc.getDocumentElement();
            m_XMLTableNode.setAttribute("Index", String.valueOf(iTableIndex));
            m_XMLTableNode.setAttribute("FormatRange", FormatRange);
            m_xmlroot.appendChild(m_XMLTableNode);
        } else {
            // An invalid range throws before anything is appended, so no FastTable element is left
            // behind.
            throw new Exception((new StringBuffer()).append("openFastTable() 方法失败。原因：FormatRange参数指定的 \"").append(FormatRange).append("\" 格式错误。说明：FormatRange 应该是形如 \"A2:E3\" 的单元格区域。").toString());
        }
    }

    protected int Index;


    protected String FormatRange;


    public int getIndex() {
        return m_Index;
    }
/** * 返回表格局部对象要套用格式的单元格区域。
 * @return 类型:字符串,待套用样式的单元格区域。
*/

    public String getFormatRange() {
        return m_FormatRange;
    }
/** * 向表格局部对象中填充一个字符串的数据。
 * @param  value 要填充的字符串
*/

    public void pushCellText(String value) {
        // Every value, including the last in a row, is followed by a tab.
        m_CellValues.append(value);
        m_CellValues.append('\t');
        m_PushedCount++;
        m_PushedRowCount++;

    }
/** * 结束局部对象填充一行数据的操作。在Render之前,当填充操作安不同的行进行时,要调用本方法。
 * @exception Exception
 * @exception java.io.IOException
*/

    public void nextRow()
            throws Exception, java.io.IOException {
        // A row must hold exactly m_ColCount cells; with 5 columns, 4 or 6 pushes make this throw.
        if (m_PushedRowCount == m_ColCount) {
            m_CellValues.append("\r\n");
            m_PushedRowCount = 0;
        } else {
            throw new Exception((new StringBuffer()).append("nextRow() 方法失败。原因：在同一数据行上，pushCellText()方法调用的次数应与openFastTable的参数FormatRange(\"").append(this.m_FormatRange).append("\")包含的列数一致。").toString());
        }
    }
/** * 完成本局部对象的创建操作。在填充任何数据后应该最终调用本方法。
 * @return 此函数无返回值。
 * @exception Exception
 * @exception java.io.IOException
*/

    public void render()
            throws Exception, java.io.IOException {
        // Accepts a final row that is full but not yet closed by nextRow. With 5 columns, 10
        // pushes and one nextRow, the second row is closed here and RowsCount becomes 10 / 5 = 2.
        if (m_PushedRowCount == m_ColCount) {
            m_CellValues.append("\r\n");
            m_PushedRowCount = 0;
            // 最后一行已填满,结束该行后同样输出数据
            m_XMLTableNode.setAttribute("RowsCount", String.valueOf(m_PushedCount / m_ColCount));
            m_XMLTableNode.appendChild(m_xmldoc.createTextNode(FunctionLib.BS64Encode_UTF8(m_CellValues.toString())));
        } else {
            // A partly filled last row is refused rather than written.
            if (0 < m_PushedRowCount) {
                throw new Exception("render() 方法失败。原因：一组pushCellText()方法调用之后，需要调用nextRow()方法结束当前数据行。");
            } else {
                // Reached with no open row, so render throws only when nothing was pushed at all.
                if (0 >= m_PushedCount) {
                    throw new Exception("render() 方法失败。原因：未调用pushCellText()方法，当前表格对象没有任何要填充的数据。");
                } else {
                    // Every row was closed by nextRow, so m_PushedCount is a multiple of
                    // m_ColCount.
                    m_XMLTableNode.setAttribute("RowsCount", String.valueOf(m_PushedCount / m_ColCount));
                    m_XMLTableNode.appendChild(m_xmldoc.createTextNode(FunctionLib.BS64Encode_UTF8(m_CellValues.toString())));
                }
            }
        }
    }
}
