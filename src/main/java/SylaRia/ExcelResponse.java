/*
 * Builds the XML document for an Excel response: a root named ExcelResponse, with one sheet object
 * per distinct sheet name writing into that shared document. FillData then prints the whole
 * document and wraps it in a hidden input named __VIEWSTATEFXLS. Sheets and cells must be filled
 * before FillData runs, because it serializes the document as it stands at that moment.
 */
package SylaRia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//REM 服务器端 Excel响应 对象
public class ExcelResponse {
    private Document m_xmldoc;
    private Element m_xmlroot;

    /**
     * Raw list of the ExcelResSheet objects handed out so far, each built over m_xmldoc and
     * m_xmlroot; openSheet searches it to avoid duplicates.
     */
    private ArrayList m_Sheets;

    /*
     * 默认的构造函数
     */
    public ExcelResponse()
            throws Exception, java.io.IOException {
        m_Sheets = new ArrayList();

        //初始化 xmldom
        try {
            // Parsing this fixed text yields a document that holds only the empty root element.
            String initStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ExcelResponse></ExcelResponse>";
            ByteArrayInputStream inputStream = new ByteArrayInputStream(initStr.getBytes());

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            m_xmldoc = builder.parse(inputStream);
            m_xmlroot = m_xmldoc.getDocumentElement();
        } catch (Exception e) {
            // Any parser setup or parse failure is reported with this fixed message, and the cause
            // is not kept.
            throw new Exception("Failed to create ExcelResponse Object.");
        }
    }
/** * 打开Excel中的工作表,获取用于数据填充的 ExcelResSheet 对象。
* @param  SheetName 要打开的工作表名称。
* @return 类型:ExcelResSheet,被成功打开的工作表对象。
* @exception Exception
 * @exception java.io.IOException
*/

    public ExcelResSheet openSheet(String SheetName)
            throws Exception, java.io.IOException {
        ExcelResSheet FSheet;
        // Names are compared in their Base64 form because the encoded name is what each sheet is
        // created with, so opening "表1" twice returns the same object.
        String EnSheetName = FunctionLib.BS64Encode_UTF8(SheetName);
        for (int i = m_Sheets.size() - 1; i >= 0; i--) {
            FSheet = (ExcelResSheet) m_Sheets.get(i);
            if (EnSheetName.equals(FSheet.Name))
                return FSheet;
        }

        // A new sheet gets the shared document and root, so what it writes is part of what
        // FillData prints.
        FSheet = new ExcelResSheet(m_xmldoc, m_xmlroot, EnSheetName);
        m_Sheets.add(FSheet);
        return FSheet;
    }
    /*
     * 取出当前Response对象中的数据,用于向浏览器端回传数据。
     * @exception Exception
     * @return  String 返回的字符串
     */
    protected String FillData()
            throws Exception, java.io.IOException {
        String responseXML;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        XmlWriter xw = new XmlWriter(os);
        xw.print(m_xmldoc);
        // The bytes are turned back into text with the platform's default charset.
        responseXML = os.toString();

        //包装为隐藏域
        responseXML = (new StringBuffer()).append("<input type=\"hidden\" name=\"__VIEWSTATEFXLS\" value=\"").append(FunctionLib.hiddenFieldEncode(responseXML)).append("\" />").toString();
        return responseXML;
    }
}
