/*
 * Reads an HTML document upload from the request body and writes its decoded payload to a file or
 * returns it as bytes, with no temporary copy. The constructor parses FileName, FileURL and
 * HtmlFolder from the File1 tag on the body's second line and keeps the first base64 segment.
 * saveToFile or getFileBytes then read the rest of the payload straight from the request stream,
 * up to the first '<'. Because they read the stream directly, the payload can be read only once
 * per object. Parsing errors are stored and rethrown by those methods before FileFilter is
 * applied.
 */
package SylaRia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

/**
 * 保存文档数据到文件里的对象，所有文档数据，表单由此对象获取。
 * <br>
 * 本类与SOAOfficeX.SaveDocObj的构造及方法基本一致，主要用于保存Html文档。<br>
 * 此外，本类还过滤保存的文件类型，利用FileFilter属性过滤允许客户端所能保存的文件类型。<br>
 * 例如，仅允许客户端保存 .doc 格式的文档：<br>
 * <code>
 *    SylaRia.SaveHtmlObj MyfSaveHtmlObj=null;<br>
 *    MyfSaveHtmlObj <b>= new SylaRia.SaveHtmlObj(page)</b>;<br>
 *    <br>
 *    <b>MyfSaveHtmlObj.FileFilter=".doc";</b><br>
 *    <br>
 *    if(MyfSaveHtmlObj.saveToFile(FilePath+FileName+FileExt)){<br>
 *      ...<br>
 *    }<br>
 * </code>
 * 
 */
public class SaveHtmlObj {
	/** 允许保存的文件类型集合。该属性利用逗号（,）分隔不同的文件类型，文件类型名要和文件 <b>扩展名(.exe,.doc,...)</b>一致（不区分大小写）。
	 * 系统默认允许所有类型的文件被保存。
	 */
	public  String FileFilter = "";
	/**
	 * Private here; set from the FileName attribute and joined to the folder path in saveToFile.
	 */
	private String FileName;
	private String FileExtName;
	/**
	 * HtmlFolder attribute; when it is non-empty, saveToFile creates that folder under the target
	 * path and adds a trailing separator to this field.
	 */
	private String FolderName = "";
	/**
	 * Folder under the web root derived from FileURL, ending with a separator; saveToFile() uses
	 * it as the target folder.
	 */
	private String saveFilePath;
	private String FileURL;
	private ServletInputStream stream;
	/**
	 * Start of the base64 payload taken from the second line; it is decoded before the rest of the
	 * stream.
	 */
	private String FileContentFirstLine = "";
	//解析客户端数据时的错误，由之后读取文档的调用抛出
	private Exception m_initError;
	
	protected HttpServletRequest m_request;
	protected HttpServletResponse m_response;
	/**
	 * 无参构造函数
	 */
	public SaveHtmlObj() {
	}	
	/**
	 * 构造函数
	 * @param httpservletrequest ： 提供通行对像 request
	 * @param httpservletresponse ： 提供通行对像 respones
	 */
	public SaveHtmlObj(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) {
		m_request = httpservletrequest;
		m_response = httpservletresponse;
		// InitCommon parses only the header; the payload stays in the request stream for
		// saveToFile or getFileBytes.
		InitCommon();
	}
	
	/**
	 * 构造函数，本方法为在服务器端页面中使用。
	 * @param pageContext ： 提供页面的Context对像
	 */
	public SaveHtmlObj(PageContext pageContext) {
		m_request = (HttpServletRequest) pageContext.getRequest();
		m_response = (HttpServletResponse) pageContext.getResponse();
		InitCommon();
	}
	
	/** 
	 * 从客户端获取的文档内容保存到本地一个指定的文件里。<br>
	 * 本方法自动将文档保存到SOAOfficePro系统指定的 URL 相同的文件位置。<br>
	 * @return 返回 true
	 */
	public boolean saveToFile() throws ServletException, IOException, Exception {
	 	// Saves into the folder derived from FileURL; the overload adds FolderName and FileName.
	 	saveToFile(saveFilePath)	;
		return true;
	}

	/** 
	 * 从客户端获取的文档内容解码后保存到指定目录下的文件里。<br>
	 * @param FilePath ： 保存的目录路径
	 * @return 返回 true
	 */
	public boolean saveToFile(String FilePath) throws ServletException, IOException, Exception {
		if (m_initError != null) throw m_initError;
		// Same comma-wrapped, lowercased match as in SaveDocObj. FileFilter ".htm,.html" accepts a
		// FileExtName of .html, and an empty filter accepts anything.
		if (!FileFilter.equals("")) {
			String strFileFilter = "," + FileFilter + ",";
			strFileFilter = strFileFilter.toLowerCase();
			String strFileExtName = "," + FileExtName + ",";
			if (strFileFilter.indexOf(strFileExtName) < 0) {
				throw new Exception("The FileType \"" + FileExtName + "\" is not allowed by SylaRia.SaveDocObj.FileFilter ");
			}
		}
		
		// mkdir creates only one level and its result is ignored. The separator is added to the
		// field itself, so the path is built as FilePath + FolderName + separator + FileName.
		if(!FolderName.equals("")){
			File file = new File(FilePath+FolderName);
			if(!file.exists()){
				file.mkdir();
			}
			
			FolderName = FolderName + File.separator;
		}
		
		// E.g. FilePath docs/, FolderName page_files and FileName page.htm give
		// docs/page_files/page.htm. FilePath must end with a separator, because nothing is
		// inserted before FolderName.
		FilePath = FilePath + FolderName + FileName;

		// Opening the stream creates or truncates the target before any payload is read, so a
		// decoding error leaves a partial file.
		FileOutputStream fos = new FileOutputStream(FilePath);
		try {
			java.util.Base64.Decoder de= java.util.Base64.getMimeDecoder();
			byte[] firstLine = de.decode(FileContentFirstLine);
			fos.write(firstLine,0,firstLine.length);
		
			byte[] b = new byte[74000]; 
			byte[] bTmp = new byte[74000]; 
			int currPos = 0;
			int ireadLen = 74000;
			int wantReadlen = 74000;
			boolean bFoundEof = false;
			// Reads chunks of up to 74000 base64 bytes and stops at the first '<' or at end of
			// stream; the text from '<' on is discarded.
			while( ireadLen>0 ){
				currPos = 0;
				wantReadlen = 74000;
				while( wantReadlen>0 ) {
					ireadLen = stream.read(bTmp,0,wantReadlen);
					if (ireadLen<0) break;
					for(int i=0;i<ireadLen;i++) {
						// ireadLen becomes the count of bytes before '<', so currPos advances only
						// over payload bytes.
						if (bTmp[i]=='<') {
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
			
				//得到数据就写入文件
				String strData = new String(b,0,currPos);
				// Each chunk is decoded on its own; the MIME decoder skips line breaks inside it.
				byte[] bData =	de.decode(strData);
				fos.write(bData,0,bData.length);
				//如果找到结束标记，就跳出while循环
				if (bFoundEof) break;
			}
		} finally {
			// Both streams are closed even on failure, so the request body cannot be read again
			// after this call.
			fos.close();
			stream.close();
		}
		
		return true;
	}
	/** 本方法属于内部使用，请不要使用
	 */
	public void returnOK() throws IOException {
		//回传信息给文档空间控件
		PrintWriter out = m_response.getWriter();
		// Prints a fixed HTML comment into the response body without flushing.
		out.print("<!--SOAOffice_ServerPage_SaveOK_6E93-->");
	}
	/**
	 * Same header parsing as SaveDocObj, with HtmlFolder in place of FileSize. Attributes are
	 * searched in the order FileName, FileURL, HtmlFolder, then ">, each after the previous match,
	 * and any exception is stored in m_initError.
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
			leftStr = readLine(stream);
	
			strTagName = "<File1 dt:dt=\"bin.base64\" FileName=\"";
	        startPos = leftStr.indexOf(strTagName);
	        if(startPos < 0) {
	        	throw new Exception("The file data have errors!");
	        }
	        leftStr = leftStr.substring(startPos+strTagName.length());
	        endPos = leftStr.indexOf("\"");
	        FileName = leftStr.substring(0,endPos);
	        // Report.HTM gives .htm; a name with no dot, or whose only dot is its first character,
	        // leaves FileExtName empty.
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
	
			strTagName = "HtmlFolder=\"";
	        startPos = leftStr.indexOf(strTagName);
	        if(startPos < 0) {
	        	throw new Exception("The file data have errors!");
	        }
	        leftStr = leftStr.substring(startPos+strTagName.length());
	        endPos = leftStr.indexOf("\"");
	        FolderName = leftStr.substring(0,endPos);
	        //目录名及文件名不得越出保存目录
	        if(Paths.get(FolderName, FileName).normalize().startsWith("..")) {
	        	throw new Exception("The HtmlFolder \"" + FolderName + "\" with FileName \"" + FileName + "\" is outside the save folder");
	        }

	        
	        ///得到当前根路径
	        String sWebRoot = m_request.getSession().getServletContext().getRealPath("/");
	        ///得到文件的路径保存信息(包含根路径）
	        saveFilePath = getFilePath(FileURL,sWebRoot);

			strTagName = "\">";
	        startPos = leftStr.indexOf(strTagName);
	        if(startPos < 0) {
	        	throw new Exception("The file data have errors!");
	        }
	        
	        // Nothing after this line is read here; the payload is read later by saveToFile or
	        // getFileBytes.
	        FileContentFirstLine = leftStr.substring(startPos+strTagName.length());
					      	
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
		// Used by getFileBytes to grow the result by one decoded chunk at a time.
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
			// Lowercases the FileFilter field in place.
			FileFilter = FileFilter.toLowerCase();
			if (("," + FileFilter + ",").indexOf("," + FileExtName + ",") < 0) {
				throw new Exception("The FileType \"" + FileExtName + "\" is not allowed by SylaRia.SaveDocObj.FileFilter ");
			}
		}
		
		java.util.Base64.Decoder de= java.util.Base64.getMimeDecoder();
		// The result starts with the decoded first segment, and each decoded chunk is appended
		// after it.
		byte[] DocHead =de.decode(FileContentFirstLine);
		byte[] FileContent = new byte[DocHead.length];
		System.arraycopy(DocHead,0,FileContent,0,DocHead.length);

		byte[] b = new byte[74000]; 
		byte[] bTmp = new byte[74000]; 
		int currPos = 0;
		int ireadLen = 74000;
		int wantReadlen = 74000;
		boolean bFoundEof = false;
		// Reads from the request stream directly and leaves it open; after saveToFile has run, the
		// payload is no longer available here.
		while( ireadLen>0 ){
			currPos = 0;
			wantReadlen = 74000;
			while( wantReadlen>0 ) {
				//获取servlet从客户机接收到的二进制流
				ireadLen = stream.read(bTmp,0,wantReadlen);
				if (ireadLen<0) break;
				for(int i=0;i<ireadLen;i++) {
					// Stops at the first '<'. Bytes after it in this read are dropped, and the
					// rest of the body stays unread.
					if (bTmp[i]=='<') {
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
			
			//得到数据就写入到中间变量
			String strData = new String(b,0,currPos);
			byte[] bData = de.decode(strData);
			// The whole result is reallocated for each chunk.
			FileContent = uniteBytes(FileContent,bData);
			//如果找到结束标记，就跳出while循环
			if (bFoundEof) break;
		}
		
		return FileContent;
	}

	/**
	 * Same derivation as SaveDocObj.getFilePath: the text between the first '/' at index 9 or
	 * later and the last '/', minus its first segment, in native separators under the root. The
	 * result ends with a separator.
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
	 * Returns the bytes before the next CR as chars and skips the byte after the CR; end of stream
	 * before a CR, or an exception, gives "".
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
}
