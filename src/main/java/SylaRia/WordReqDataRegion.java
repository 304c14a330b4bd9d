/*
 * Reads a data-region XML node's first child text, runs it through FunctionLib.BS64Decode_UTF8
 * once in the constructor, and keeps the result for getValue.
 */
package SylaRia;

/**
 * Word文档中的数据区关联对象。
 * <br>
 * 本类从数据区节点中读取并解码数据区的值。
 */
public class WordReqDataRegion {
	
	/** 
	 * 获取数据区的值。<br>
	 * @return 返回解码后的数据区的值，读取失败时为空字符串
	 */
	 public String getValue() {
        //Value 在构造时已经解码
        return Value;
     }
	
	/**
	 * 无参构造函数
	 */
	public WordReqDataRegion() {
	}
	
	protected String Name;
	/**
	 * Stays null when the no-argument constructor is used.
	 */
	protected String Value;
	/**
	 * 构造函数
	 * @param XMLDataRegionNode ： 数据区的XML节点
	 * @param DataRegionName ： 数据区名称
	 */
	public WordReqDataRegion(org.w3c.dom.Node XMLDataRegionNode, String DataRegionName) {
        Name = DataRegionName;
		m_XMLDataRegion = XMLDataRegionNode;
		Value = "";
		String DataRegionValue = "";
		org.w3c.dom.Node DataRegionValueNode = m_XMLDataRegion.getFirstChild();
			
		// A node with no child makes getFirstChild return null, so the exception is caught and
		// Value stays empty.
		try{
			DataRegionValue = DataRegionValueNode.getNodeValue();
			Value = FunctionLib.BS64Decode_UTF8(DataRegionValue);
		}catch(Exception e)	{
			Value = "";
		}
	}
	private org.w3c.dom.Node m_XMLDataRegion;
	
}
