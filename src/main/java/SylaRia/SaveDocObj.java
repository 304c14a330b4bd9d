/*
 * Reads a document upload from the request body and keeps its decoded content in a temporary file
 * for saving or reading. All parsing happens during construction: InitCommon reads two lines and
 * takes FileName, FileURL and FileSize from the File1 tag on the second one, and getFilePath turns
 * FileURL into a folder under the web root. SaveToTmpFile then base64-decodes the payload into the
 * temp file and parses the text after the payload as XML for RequestFormField. A failure is stored
 * rather than thrown, and each accessor rethrows it before checking FileFilter. close() deletes
 * the temp file and closes the stream shared by getFileStream.
 */
package SylaRia;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 保存文档数据到文件里的对象，所有文档数据，表单由此对象获取。
 * <br>
 * 本类主要功能有：<br>
 * （1） 将文档保存到文件中；<br>
 * （2） 获取文档的流内容；
 * <br>
 * 此外，本类还过滤保存的文件类型，利用FileFilter属性过滤允许客户端所能保存的文件类型。<br>
 * 例如，仅允许客户端保存 .doc 格式的文档：<br>
 * <code>
 *    SylaRia.SaveDocObj MyfSaveDocObj=null;<br>
 *    MyfSaveDocObj <b>= new SylaRia.SaveDocObj(page)</b>;<br>
 *    <br>
 *    <b>MyfSaveDocObj.FileFilter=".doc";</b><br>
 *    <br>
 *    if(MyfSaveDocObj.saveToFile(FilePath+FileName+FileExt)){<br>
 *      ...<br>
 *    }<br>
 * </code>
 * 
 */
public class SaveDocObj {
	/** 允许保存的文件类型集合。该属性利用逗号（,）分隔不同的文件类型，文件类型名要和文件 <b>扩展名(.exe,.doc,...)</b>一致（不区分大小写）。
	 * 系统默认允许所有类型的文件被保存。
	 */
	public  String FileFilter = "";
	/** 客户端保存为文档（saveToFile时）的名称（不包含文件路径）*/
	public  String FileName;
	/** 客户端保存为文档（saveToFile时）的扩展名 (如. doc)，文件类型不区分大小写 */
	public  String FileExtName;
	/** 文档的大小，以字节为单位计算 */
	public  int FileSize = 0;
	/**
	 * Folder under the web root derived from FileURL by getFilePath; it ends with a separator, so
	 * saveToFile() appends FileName directly.
	 */
	private String saveFilePath;
	/**
	 * FileURL attribute text as sent; only used to derive saveFilePath.
	 */
	private String FileURL;
	/**
	 * Request body; InitCommon leaves it just past the second line, and SaveToTmpFile reads it to
	 * the end and closes it.
	 */
	private ServletInputStream stream;
	/**
	 * Text after the closing "> of the File1 tag on the second line, i.e. the first piece of
	 * base64 payload, decoded before the rest of the stream.
	 */
	private String FileContentFirstLine = "";
	/**
	 * Parsed text that follows the payload; stays null when parsing failed or never ran, and then
	 * RequestFormField throws.
	 */
	private org.w3c.dom.Document m_htmldoc;
	//解析表单XML时的错误，由RequestFormField抛出
	private Exception m_htmlError;
	//解析客户端数据时的错误，由之后读取文档的调用抛出
	private Exception m_initError;
	
	/**
	 * Set by both request-taking constructors; the no-argument constructor leaves these null and
	 * runs no parsing.
	 */
	protected HttpServletRequest m_request;
	protected HttpServletResponse m_response;
	/**
	 * 无参构造函数
	 */
	public SaveDocObj() {
	}	
	/**
	 * 构造函数
	 * @param httpservletrequest ： 提供通行对像 request
	 * @param httpservletresponse ： 提供通行对像 respones
	 */
	public SaveDocObj(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) {
		m_request = httpservletrequest;
		m_response = httpservletresponse;
		// InitCommon must run after both fields are set, because it reads the request body and the
		// session.
		InitCommon();
	}
	
	/**
	 * 构造函数，本方法为在服务器端页面中使用。
	 * @param pageContext ： 提供页面的Context对像
	 */
	public SaveDocObj(PageContext pageContext) {
		m_request = (HttpServletRequest) pageContext.getRequest();
		m_response = (HttpServletResponse) pageContext.getResponse();
		InitCommon();
	}
	
	/**
	 * 删除临时文件并关闭已打开的文档流。
	 */
	public void close() throws IOException, Exception {
		// Deletion comes first; tmpF is null if InitCommon failed before SaveToTmpFile created it.
		if (tmpF != null) {
			tmpF.delete();
		}
		// tmpStream exists only after getFileStream; streams handed out by getDocStream are not
		// tracked here.
		if (tmpStream != null) {
			tmpStream.close();
		}
	}
	
	/** 
	 * 从客户端获取的文档内容保存到本地一个指定的文件里。<br>
	 * 其实质是一个文件复制的方法。<br>
	 * 本方法自动将文档保存到SOAOfficePro系统指定的 URL 相同的文件位置。<br>
	 * @return 返回 true
	 */
	public boolean saveToFile() throws ServletException, IOException, Exception {
	 	// Writes FileName into the folder named by FileURL; the method gives true or throws.
	 	saveToFile(saveFilePath+FileName)	;
		return true;
	}
	/** 
	 * 从客户端获取的文档内容保存到本地一个指定的文件里。<br>
	 * 其实质是一个文件复制的方法，将临时文件复制到你指定的位置。<br>
	 * <br><b>参数：指定需要保存到的文件（全路径名包含扩展名）。</b>
	 * @param sFilePath ： 指定在指定位置要保存的文件名，包含文件的文件扩展名。
	 * @return 返回 true
	 */
	public boolean saveToFile(String sFilePath) throws ServletException, IOException, Exception {
		// A parsing error from construction surfaces here rather than in the constructor.
		if (m_initError != null) throw m_initError;
		// An empty FileFilter allows any extension. The filter is wrapped in commas and
		// lowercased, and FileExtName is already lowercase, so ".doc,.DOCX" becomes ",.doc,.docx,"
		// and matches ",.docx,". A name with no extension gives ",," and matches only an empty
		// entry in the filter.
		if (!FileFilter.equals("")) {
			String strFileFilter = "," + FileFilter + ",";
			strFileFilter = strFileFilter.toLowerCase();
			String strFileExtName = "," + FileExtName + ",";
			if (strFileFilter.indexOf(strFileExtName) < 0) {
				throw new Exception("The FileType \"" + FileExtName + "\" is not allowed by SylaRia.SaveDocObj.FileFilter ");
			}
		}
		
		//直接将文件复制到对应的文件路径下
		FunctionLib.copyFile(tmpF.getPath(),sFilePath);
		
		return true;
	}
	/** 本方法属于内部使用，请不要使用
	 */
	public void returnOK() throws IOException {
		//回传信息给文档空间控件
		PrintWriter out = m_response.getWriter();
		// Prints a fixed HTML comment into the response body without flushing or closing the
		// writer.
		out.print("<!--SOAOffice_ServerPage_SaveOK_6E93-->");
	}
	/** 本方法属于内部使用，请不要使用
	 */
	public void showPage(int Width,int Height) throws IOException {
		//回传信息给文档空间控件
		PrintWriter out = m_response.getWriter();
		// Same kind of marker with the sizes appended, e.g. Width 800 and Height 600 end the
		// comment with _800_600-->.
		out.print("<!--SOAOffice_ServerPage_ShowSelf_8EA6_"+String.valueOf(Width)+"_"+String.valueOf(Height)+"-->");
	}
	/**
	 * Each attribute search resumes after the previous match in leftStr, so FileName, FileURL,
	 * FileSize and the closing "> must appear in that order. Any exception is caught and kept in
	 * m_initError, including a missing closing quote (substring with -1) or a non-numeric
	 * FileSize.
	 */
	private void InitCommon(){		
		FileName = "";
		FileExtName = "";
	    try{
			String strTagName = "";
			String leftStr = "";
			int startPos = 0;
			int endPos = 0;
			stream = m_request.getInputStream();
					
			//跳两行到达文件数据
			leftStr = readLine(stream);
			// Only the second line is used; the first is read and discarded.
			leftStr = readLine(stream);
	
			strTagName = "<File1 dt:dt=\"bin.base64\" FileName=\"";
	        startPos = leftStr.indexOf(strTagName);
	        if(startPos < 0) {
	        	throw new Exception("The file data have errors!");
	        }
	        leftStr = leftStr.substring(startPos+strTagName.length());
	        endPos = leftStr.indexOf("\"");
	        FileName = leftStr.substring(0,endPos);
	        //文件名不得越出保存目录
	        if(Paths.get(FileName).normalize().startsWith("..")) {
	        	throw new Exception("The FileName \"" + FileName + "\" is outside the save folder");
	        }
	        // The extension keeps its dot and is lowercased, e.g. Report.DOC gives .doc. A name
	        // with no dot, or whose only dot is its first character, leaves FileExtName empty.
	        if(FileName.lastIndexOf(".") > 0) {
		        String fileExt = FileName.substring(FileName.lastIndexOf("."));
		        FileExtName = fileExt.toLowerCase();
	        }

			strTagName = "FileURL=\"";
	        startPos = leftStr.indexOf(strTagName);
	        if(startPos < 0) {
	        	throw new Exception("The file data have errors!");
	        }
	        leftStr = leftStr.substring(startPos+strTagName.length());
	        endPos = leftStr.indexOf("\"");
	        FileURL = leftStr.substring(0,endPos);
	
			strTagName = "FileSize=\"";
	        startPos = leftStr.indexOf(strTagName);
	        if(startPos < 0) {
	        	throw new Exception("The file data have errors!");
	        }
	        leftStr = leftStr.substring(startPos+strTagName.length());
	        endPos = leftStr.indexOf("\"");
	        // Integer.parseInt throws on non-digit text, which ends parsing with m_initError set;
	        // FileSize is not compared with the decoded length anywhere here.
	        FileSize = Integer.parseInt(leftStr.substring(0,endPos));
	         	        
	        ///得到当前根路径
	        String sWebRoot = m_request.getSession().getServletContext().getRealPath("/");
	        ///得到文件的路径保存信息(包含根路径）
	        saveFilePath = getFilePath(FileURL,sWebRoot);

			strTagName = "\">";
	        startPos = leftStr.indexOf(strTagName);
	        if(startPos < 0) {
	        	throw new Exception("The file data have errors!");
	        }
	        
	        // Everything after "> on this line is the first base64 segment; the rest of the
	        // payload is still unread in the request stream.
	        FileContentFirstLine = leftStr.substring(startPos+strTagName.length());
	        
	        // Runs only after every attribute has been parsed, so a header error means no temp
	        // file is created.
	        SaveToTmpFile();
				      	
	    }catch(Exception e) {
	    	m_initError = e;
	    }
	
	}
	
	/**
	 * 连接两个目标数组，示例如下:<br>
	 * <code>
	 * &nbsp;&nbsp;byte[] b1={1,2};<br>
	 * &nbsp;&nbsp;byte[] b2={3,4,5};<br>
	 * &nbsp;&nbsp;byte[] c=<b>uniteBytes(b1,b2)</b>;<br>
	 *  // 返回值 c 值为 1,2,3,4,5
	 * </code>
	 */
	private byte[] uniteBytes(byte[]Content,byte[] b) throws ServletException, IOException, Exception {
		// Allocates a fresh array on each call and leaves both inputs unchanged.
		byte[] FileContent = new byte[Content.length + b.length];
		System.arraycopy(Content,0,FileContent,0,Content.length);
		System.arraycopy(b,0,FileContent,Content.length,b.length);
		return FileContent;
	}
		
	/** 
	 * 获取客户端的文档内容，以字节数组的方式进行表示。
	 * @return 返回客户端文档内容的字节数组
	 */
	 public byte[] getFileBytes() throws ServletException, IOException, Exception {
		if (m_initError != null) throw m_initError;
		//判断文件类型是否允许被操作
		if (!FileFilter.equals("")) {
			// Unlike saveToFile, this lowercases the FileFilter field itself, so callers see the
			// lowercased value afterwards.
			FileFilter = FileFilter.toLowerCase();
			if (("," + FileFilter + ",").indexOf("," + FileExtName + ",") < 0) {
				throw new Exception("The FileType \"" + FileExtName + "\" is not allowed by SylaRia.SaveDocObj.FileFilter ");
			}
		}
		
		// Each read from the temp file is appended with uniteBytes, so the result array is
		// reallocated once per read.
		byte[] FileContent = new byte[0];
		FileInputStream fis = new FileInputStream(tmpF.getPath());
		byte[] buf = new byte[10240];
		int i = fis.read(buf);
		while (i != -1) {
			// A full read appends buf as it is; a shorter read copies only the first i bytes, so
			// stale bytes from an earlier read are not appended. E.g. a 25000-byte file reads
			// 10240, 10240 and 4520 bytes.
			if(i == 10240) {
				FileContent = uniteBytes(FileContent,buf);
			}else {
				byte[] buf2 = new byte[i];
				System.arraycopy(buf,0,buf2,0,i);
				FileContent = uniteBytes(FileContent,buf2);
			}
			i = fis.read(buf);
		}
		fis.close();
					
		return FileContent;
	}

	/**
	 * 获取客户端的文档内容流，以java流的方式返回
	 * @return 返回客户端文档内容流
	 */
	 public BufferedInputStream getFileStream() throws ServletException, IOException, Exception {
		if (m_initError != null) throw m_initError;
		//判断文件类型是否允许被操作
		if (!FileFilter.equals("")) {
			FileFilter = FileFilter.toLowerCase();
			if (("," + FileFilter + ",").indexOf("," + FileExtName + ",") < 0) {
				throw new Exception("The FileType \"" + FileExtName + "\" is not allowed by SylaRia.SaveDocObj.FileFilter ");
			}
		}

	 	//临时文件流只打开一次，由close()关闭
	 	if (tmpStream==null) {
	 		tmpStream = new FileInputStream(tmpF.getPath());
	 	}
	 	return new BufferedInputStream(tmpStream);
	}
	
	
	 /**  
	  * 获取客户端的文档内容流（未经缓冲），以java流的方式返回。<br>
	  * 每次调用都会新打开一个临时文件的流，由调用者负责关闭。
	 * @return 返回客户端文档内容流
	 */
	 public FileInputStream getDocStream() throws ServletException, IOException, Exception {
		if (m_initError != null) throw m_initError;
		//判断文件类型是否允许被操作
		if (!FileFilter.equals("")) {
			FileFilter = FileFilter.toLowerCase();
			if (("," + FileFilter + ",").indexOf("," + FileExtName + ",") < 0) {
				throw new Exception("The FileType \"" + FileExtName + "\" is not allowed by SylaRia.SaveDocObj.FileFilter ");
			}
		}
		
		// A new stream per call, independent of tmpStream; close() neither tracks nor closes it.
		return new FileInputStream(tmpF.getPath());
	}
	
	/** 
	 * 取得客户端中 Name="申请人"的表单文本域的值
	 * @param Name ： 网页中表单文本域的 Name 属性
	 * @return 返回取得的网页中 Name 属性的文本域的值
	 */
	public  String RequestFormField(String Name) throws IOException,Exception{
		String result = "";
		boolean bFound = false;
		// Name is uppercased and passed through FunctionLib.BS64Encode_UTF8, and the result is
		// compared with the Name attribute of each element. The matching element's text goes
		// through FunctionLib.BS64Decode_UTF8.
		String EnName = FunctionLib.BS64Encode_UTF8(Name.toUpperCase());

		// With no parsed document, the stored parse error is thrown if there is one; otherwise the
		// same not-found message as for a missing field is thrown.
		if(m_htmldoc == null){
			if (m_htmlError != null) throw m_htmlError;
			throw new Exception("RequestFormField() 方法失败。原因：Name参数指定的 \"" + Name + "\" 页面域<Input>不存在。");
		}

		Element htmlroot = m_htmldoc.getDocumentElement();
		Node tmpNode = htmlroot.getFirstChild(); 
		// The inputs are read from the node that follows root's first child, not from root itself.
		tmpNode = tmpNode.getNextSibling();
		for (Node inputNode=tmpNode.getFirstChild(); inputNode != null; inputNode=inputNode.getNextSibling()) {
			if(inputNode.getNodeType() == Node.ELEMENT_NODE){
				String tmpName = ((Element)inputNode).getAttribute("Name");
				if (EnName.equals(tmpName)) {
					// If the matched element has no child text node, getFirstChild() is null and
					// the exception is swallowed; bFound is already true, so the method returns ""
					// rather than throwing.
					try{
						bFound=true;
						String inputValue = inputNode.getFirstChild().getNodeValue();
						result = FunctionLib.BS64Decode_UTF8(inputValue);
						return result;
					}catch(Exception e){
						break;
					}
				}
			}
		}

		// Reached only when no element child carries the encoded name.
		if(!bFound){
			throw new Exception("RequestFormField() 方法失败。原因：Name参数指定的 \"" + Name + "\" 页面域<Input>不存在。");
		}
		return "";	
	}
	
	/**
	 * Keeps the text from the first '/' at index 9 or later through the last '/', then drops its
	 * first segment. E.g. with slashes at 11, 16 and 21, substring(12,22) gives site/docs/, and
	 * dropping site/ leaves docs/, which is joined to the root with native separators. With at
	 * most one such slash, startPos equals endPos, the relative part is empty, and the result is
	 * the root itself.
	 */
	private String getFilePath(String sFilePath,String sRootPath) throws ServletException, IOException {
		int startPos = 0;
		int endPos = 0;
		//进行路径分析 -- 起始斜杠与结尾斜杠之间的系统路径是服务器的保存路径
		char c = '/';
		for(int i=9;i<sFilePath.length();i++ ){        	
			if (sFilePath.charAt(i)==c){
	        	if (startPos==0) {
	        		startPos = i;
	        		endPos = i;
	        	}else{
	        		endPos = i;
	        	}
	        }
	    }
        sFilePath = sFilePath.substring(startPos+1,endPos+1);
        //替换掉站点名称
        sFilePath = sFilePath.substring(sFilePath.indexOf('/')+1);
        //转换斜杠方向
        sFilePath = sFilePath.replace('/',File.separatorChar); 
        //保存路径不得越出根路径
        if (Paths.get(sFilePath).normalize().startsWith(".."))
        	throw new IOException("The file path \"" + sFilePath + "\" is outside the web root");
        
        //根路径不以分隔符结尾时（如 Jetty）补上分隔符
        if (sRootPath != null && !sRootPath.endsWith(File.separator))
        	sRootPath = sRootPath + File.separator;
        sFilePath = sRootPath + sFilePath;
        return sFilePath;        
	}
	
	/**
	 * Reads single bytes up to a CR (0x0D), consumes and discards one more byte, and returns the
	 * text before the CR. Each byte becomes one char by a signed cast, so bytes above 0x7F map to
	 * U+FF80–U+FFFF and only ASCII reads back as written. End of stream before a CR, or any
	 * exception, yields "".
	 */
	private String readLine(ServletInputStream fis) throws IOException {
		String strLine = "";
		byte[] b = new byte[1];
		try{
			while(fis.read(b)>0)
			{
				if(b[0]==0x0D)
				{
					fis.read(b);
					return strLine;
				}
				strLine=strLine+String.valueOf((char)b[0]);
			}
			
			return "";
		}catch (Exception e){
			return "";
		}
	}
   
	/**
	 * Opened lazily by getFileStream and closed by close().
	 */
	private FileInputStream tmpStream = null;
	/**
	 * Holds the decoded payload; created in SaveToTmpFile with deleteOnExit, and also deleted by
	 * close().
	 */
	private File tmpF;
	private void SaveToTmpFile() throws Exception,IOException{
		// A null suffix makes createTempFile use .tmp in the default temporary directory.
		tmpF = java.io.File.createTempFile("~kha",null);
		tmpF.deleteOnExit();
			
		// b collects up to 74000 base64 bytes per outer pass and bTmp takes each raw read. A read
		// asks for at most 74000 - currPos bytes, so currPos + i never passes the end of b.
		byte[] b = new byte[74000]; 
		byte[] bTmp = new byte[74000]; 
		int currPos = 0;
		int ireadLen = 74000;
		int wantReadlen = 74000;
		boolean bFoundEof = false;
		// Prefix opening root and File1; body text from the payload's ending '<' onward is
		// appended to it, and RequestFormField reads the node after File1.
		String strHtmlXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><File1>";
		
		FileOutputStream fos = new FileOutputStream(tmpF.getPath());
		try {
			java.util.Base64.Decoder de= java.util.Base64.getMimeDecoder();
			// The MIME decoder skips characters outside the base64 alphabet, such as line breaks.
			byte[] firstLine = de.decode(FileContentFirstLine);
			fos.write(firstLine,0,firstLine.length);
		
			// Outer loop: fill b until it holds 74000 bytes, a '<' appears or the stream ends,
			// then decode and write that chunk.
			while( ireadLen>0 ){
				currPos = 0;
				wantReadlen = 74000;
				while( wantReadlen>0 ) {
					ireadLen = stream.read(bTmp,0,wantReadlen);
					if (ireadLen<0) break;
					for(int i=0;i<ireadLen;i++) {
						// The first '<' ends the payload. The rest of this read becomes XML text
						// in the platform default charset, and ireadLen is cut to i so only the
						// bytes before '<' count toward currPos.
						if (bTmp[i]=='<') {
							strHtmlXML = strHtmlXML + (new String(bTmp,i,ireadLen-i));
							bFoundEof = true;
							ireadLen = i;
							break;
						}else{
							b[currPos + i] = bTmp[i];
						}
					}
					currPos = currPos + ireadLen;
					if (bFoundEof) {
						wantReadlen = 0;
					}else{
						wantReadlen = 74000 - currPos;
					}	
				}
			
				//得到数据就写入tmp文件
				String strData = new String(b,0,currPos);
				// Each chunk is decoded on its own, so it must hold whole 4-character groups;
				// 74000 = 4 × 18500 keeps a full chunk of plain alphabet characters aligned.
				byte[] bData =	de.decode(strData);
				fos.write(bData,0,bData.length);
				//如果找到结束标记，就跳出while循环
				if (bFoundEof) break;
			}
		} finally {
			// Closed even if decoding throws; the exception still propagates to InitCommon.
			fos.close();
		}
				
		ireadLen = 74000;
		wantReadlen = 74000;
		// Second phase: the rest of the body after the payload is read in chunks of up to 74000
		// bytes and appended to the XML text until end of stream.
		while( ireadLen>0 ){
			currPos = 0;
			wantReadlen = 74000;
			while( wantReadlen>0 ) {
				ireadLen = stream.read(bTmp,0,wantReadlen);
				if (ireadLen<0) break;
				for(int i=0;i<ireadLen;i++) {
					b[currPos + i] = bTmp[i];
				}
				currPos = currPos + ireadLen;
				wantReadlen = 74000 - currPos;
			}
			String strData = new String(b,0,currPos);
	    	strHtmlXML = strHtmlXML + strData;
	    }
	    
	    //提取其中的表单内容
	    CreateHtmlXML(strHtmlXML);
	    // Closed once the whole body has been read.
	    stream.close();
	
	}

	/**
	 * A failure is stored in m_htmlError and reported only when RequestFormField is called, so a
	 * bad form section does not block saving the file.
	 */
	private void CreateHtmlXML(String sXml) throws Exception,IOException{
 		try{
	   	    ByteArrayInputStream xmlStream = new ByteArrayInputStream(sXml.getBytes());
		    
		    javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		    //客户端数据不允许 DOCTYPE 及外部实体
		    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    factory.setXIncludeAware(false);
		    factory.setExpandEntityReferences(false);
	        javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
	        m_htmldoc = builder.parse(xmlStream);
 		}catch(Exception e){
 			m_htmlError = e;
 		}
	}
	
}
