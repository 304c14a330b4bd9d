/*
 * Builds the XML response document rooted at a WordResponse element and hands out helper objects
 * that write into it. openDataRegion, openTable and openFastTable each cache what they create, so
 * asking for the same name or index again returns the existing object instead of adding a second
 * element. defineDataRegion appends a DefineDataRegion element on every call. FillData copies the
 * public flags onto the root, serializes the document with XmlWriter and wraps the result in a
 * hidden input field. The flags and all helper edits must therefore be made before FillData runs.
 */
package SylaRia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//REM 服务器端 Word响应 对象
public class WordResponse {
    private Document m_xmldoc;
    private Element m_xmlroot;

    /**
     * The three lists are caches searched by openDataRegion, openFastTable and openTable; they are
     * never emptied.
     */
    private ArrayList m_DataRegions;
    private ArrayList m_FastTables;
    private ArrayList m_Tables;
/*
    * 初始显示模式提示信息,DisableWindowSelection为TRUE则表示浏览器端初始装载Word中的内容后立即禁止选择。
    */
    public boolean DisableWindowDoubleClick = false;
    /**
     * Each flag is written as a root attribute only when true, and only when FillData runs.
     */
    public boolean DisableWindowRightClick = false;
    public boolean DisableWindowSelection = false;
    /*
    * 显示窗体模式
    */
    public boolean FormMode = false;

    /*
     * 默认的构造函数
     */
    public WordResponse()
            throws Exception, java.io.IOException {
        //初始化3个集合对象数组
        m_DataRegions = new ArrayList();
        m_FastTables = new ArrayList();
        m_Tables = new ArrayList();

        //初始化 xmldom
        try {
            // The starting document is a constant holding just the empty root element.
            String initStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><WordResponse></WordResponse>";
            ByteArrayInputStream inputStream = new ByteArrayInputStream(initStr.getBytes());

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            m_xmldoc = builder.parse(inputStream);
            m_xmlroot = m_xmldoc.getDocumentElement();
        } catch (Exception e) {
            // A parse failure is replaced by this message, and the original exception is not kept.
            throw new Exception("Failed to create ExcelResponse Object.");
        }
    }

    /*
     * 在Word模板中定义一个数据区,并取名为 Name参数指定的名称。
     */
    public void defineDataRegion(String Name, String Caption)
            throws Exception, java.io.IOException {
        //编码,避免解析错误
        String EnDataRegionName = FunctionLib.BS64Encode_UTF8((new StringBuffer()).append("SOA_").append(Name).toString());
        // The name gets the same "SOA_" prefix as openDataRegion here and in WordRequest, and the
        // caption is encoded as well.
        String EnDataRegionCaption = FunctionLib.BS64Encode_UTF8(Caption);

        Element XMLDefDataRegionNode = m_xmldoc.createElement("DefineDataRegion");
        XMLDefDataRegionNode.setAttribute("Caption", EnDataRegionCaption);
        XMLDefDataRegionNode.setAttribute("Name", EnDataRegionName);
        // Nothing checks for an existing definition, so defining the same name twice appends two
        // elements.
        m_xmlroot.appendChild(XMLDefDataRegionNode);
    }
/** * 打开Word模板中的数据区,获取用于数据填充的 WordResDataRegion 对象。
* @param  DataRegionName 要打开的数据区名称。
* @return 类型:WordResDataRegion,被成功打开的数据区对象。
* @exception Exception
 * @exception java.io.IOException
*/

    public WordResDataRegion openDataRegion(String DataRegionName)
            throws Exception, java.io.IOException {
        WordResDataRegion FDataRegion;
        String EnDataRegionName = FunctionLib.BS64Encode_UTF8((new StringBuffer()).append("SOA_").append(DataRegionName).toString());
        // A cache hit means the encoded name already has a DataRegion element, so none is created.
        if (m_DataRegions.size() > 0) {
            for (int i = m_DataRegions.size() - 1; i >= 0; i--) {
                FDataRegion = (WordResDataRegion) m_DataRegions.get(i);
                if (EnDataRegionName.equals(FDataRegion.Name))
                    return FDataRegion;
            }
        }

        // The constructor appends the DataRegion element to the root, so it is serialized even if
        // its value is never set.
        FDataRegion = new WordResDataRegion(m_xmldoc, m_xmlroot, EnDataRegionName);
        m_DataRegions.add(FDataRegion);
        return FDataRegion;
    }
    /*
     * 取出当前Response对象中的数据,用于向浏览器端回传数据。
     * @exception Exception
     * @return  String 返回的字符串
     */
    protected String FillData()
            throws Exception, java.io.IOException {
        /**
         * 处理全局默认选项
         */
        if (this.DisableWindowDoubleClick)
            this.m_xmlroot.setAttribute("DisableWindowDoubleClick", "true");
        if (this.DisableWindowRightClick)
            this.m_xmlroot.setAttribute("DisableWindowRightClick", "true");
        if (this.DisableWindowSelection)
            this.m_xmlroot.setAttribute("DisableWindowSelection", "true");
        // A false flag leaves no attribute, so a false value here cannot remove an attribute set
        // by an earlier call.
        if (this.FormMode)
            this.m_xmlroot.setAttribute("FormMode", "true");
        String responseXML;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        XmlWriter xw = new XmlWriter(os);
        xw.print(m_xmldoc);
        // ByteArrayOutputStream.toString() decodes with the platform default charset.
        responseXML = os.toString();

        //包装为隐藏域
        responseXML = (new StringBuffer()).append("<input type=\"hidden\" name=\"__VIEWSTATEFDOC\" value=\"").append(FunctionLib.hiddenFieldEncode(responseXML)).append("\" />").toString();
        // The serialized document is passed through FunctionLib.hiddenFieldEncode and placed in
        // the value of a hidden input named __VIEWSTATEFDOC.
        return responseXML;
    }
/** * 打开指定的表格对象,获取用于数据填充的表格局部对象。
* @param  Index 要打开的表格索引号。
* @return 返回被成功打开的表格对象。
*/

    public WordResTable openTable(int Index) {
        WordResTable iTable;
        WordResTable newTable;
        if (m_Tables.size() > 0) {
            for (int i = m_Tables.size() - 1; i >= 0; i--) {
                iTable = (WordResTable) m_Tables.get(i);
                // Tables are matched by index alone, newest first.
                if (iTable.getIndex() == Index)
                    return iTable;
            }

        }
        newTable = new WordResTable(m_xmldoc, Index);
        this.m_Tables.add(newTable);
        return newTable;
    }
/** * 打开指定的表格局部对象,
 * 获取用于数据填充和样式套用的表格局部对象。
* @param  Index 要打开的表格对象的索引号。
* @param  FormatRange A1格式的单元格区域字符串。
 * @return 返回被成功打开的表格对象。
 * @exception Exception
 * @exception java.io.IOException
*/

    public WordResFastTable openFastTable(int Index, String FormatRange)
            throws Exception, java.io.IOException {
        WordResFastTable iTable;
        WordResFastTable newTable;
        if (m_FastTables.size() > 0) {
            for (int i = m_FastTables.size() - 1; i >= 0; i--) {
                iTable = (WordResFastTable) m_FastTables.get(i);
                // Matching uses the index only, so openFastTable(1, "A2:E3") followed by
                // openFastTable(1, "B1:C2") returns the first table with its original range.
                if (iTable.Index == Index) {
                    return iTable;
                }
            }

        }

        // If FormatRange is invalid, the constructor throws before anything is cached, so a later
        // call with a valid range can still open the same index.
        newTable = new WordResFastTable(m_xmldoc, Index, FormatRange);
        this.m_FastTables.add(newTable);
        return newTable;
    }
}
