/*
 * Serializes a whole DOM document as XML text to the stream given at construction, using a default
 * identity transformer from the JAXP TransformerFactory.
 */
package SylaRia;

import java.io.OutputStream;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * 将XML文档对象以文本形式写入输出流
 */
public class XmlWriter {
	private OutputStream m_Stream;

	public XmlWriter(OutputStream os) {
		m_Stream = os;
	}

	/**
	 * 输出整个XML文档
	 * @param doc Document
	 * @throws Exception
	 */
	public void print(Document doc) throws Exception {
		// The stream is not closed here.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(m_Stream));
	}
}
