/*
 * Wraps one DataRegion element that the constructor creates and appends under the response root.
 * setValue replaces that element's text with the encoded value and keeps the encoded form in
 * Value, and getValue decodes Value back. setNeedSubmit writes the flag both to the field and to a
 * "NeedSubmit" attribute.
 */
package SylaRia;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//REM Word对象中的数据区
public class WordResDataRegion {
    private Document m_xmldoc;
    private Element m_xmlroot;
    private Element m_DataRegion;
    protected boolean NeedSubmit;
    protected String Name;
    protected String Value;
/** * 设置被浏览者是否可以提交或修改数据区。
 * @param  value True表示可以,False表示不可以。
*/

    public void setNeedSubmit(boolean value) {
        // The field and the attribute are set together, so getNeedSubmit matches what is
        // serialized.
        this.NeedSubmit = value;
        if (value) {
            m_DataRegion.setAttribute("NeedSubmit", "true");
        } else {
            m_DataRegion.setAttribute("NeedSubmit", "false");
        }


    }

    public boolean getNeedSubmit()
            throws javax.servlet.ServletException, java.io.IOException {
        return this.NeedSubmit;
    }
/** * 默认的构造函数
*/

    public WordResDataRegion() {
    }

    /**
     * The element is appended straight away, so every region that is opened appears in the output
     * even if no value is ever set; DataRegionName arrives already encoded from
     * WordResponse.openDataRegion.
     */
    public WordResDataRegion(Document xmldoc, Element xmlroot, String DataRegionName) {
        this.m_xmldoc = xmldoc;
        this.m_xmlroot = xmlroot;
        this.Name = DataRegionName;
        this.Value = "";
        this.NeedSubmit = false;
        this.m_DataRegion = m_xmldoc.createElement("DataRegion");
        this.m_DataRegion.setAttribute("Name", DataRegionName);
        this.m_xmlroot.appendChild(this.m_DataRegion);
    }
/** * 保存被修改数据区的新数据。
 * @param  value 保存的数据。
 * @exception Exception
 * @exception java.io.IOException
*/

    public void setValue(String value)
            throws Exception, java.io.IOException {
        // An empty value is replaced by the marker "~E$" before encoding, and getValue maps it
        // back to "".
        if (value.equals(""))
            value = "~E$";
        this.Value = FunctionLib.BS64Encode_UTF8(value);

        //如果已存在子节点，则应该删除
        if (m_DataRegion.hasChildNodes()) {
            // setValue only ever adds one text node, so removing the first child keeps the element
            // at a single value.
            m_DataRegion.removeChild(m_DataRegion.getFirstChild());
        }

        //保存新的值
        m_DataRegion.appendChild(m_xmldoc.createTextNode(this.Value));
    }
/** * 取出被修改数据区的原数据。
 * @return 类型:字符串 原数据。
* @exception javax.servlet.ServletException
 * @exception java.io.IOException
*/

    public String getValue()
            throws javax.servlet.ServletException, java.io.IOException {
        //取出值
        String tmpValue = FunctionLib.BS64Decode_UTF8(this.Value);
        // This reverses the empty-value substitution, so setValue("") then getValue() returns "".
        if (tmpValue.equals("~E$"))
            tmpValue = "";
        return tmpValue;
    }
}
