/*
 * Parses a two-corner range such as "B3:AB10" into 1-based column and row bounds. The constructor
 * splits on the colon and passes each half to a corner parser. Any part it cannot read stays 0,
 * which IsValid then reports as invalid.
 */
package SylaRia;

import java.io.IOException;

/**
 * Excel 矩形对象
 */
public class ExcelRect {
	protected int left=0;
	protected int top=0;
	protected int right=0;
	protected int bottom=0;

	/**
	 * 将一个字符串转换为数值
	 */
	private int ConvertToNum(String oText) throws Exception,IOException{
		int value;
		try {
			// Row text that is not a number, such as "3x", gives 0 instead of throwing.
			value = Integer.parseInt(oText);
		} catch (Exception e) {
			value = 0;
		}
		return value;
	}

	/**
	 * 取左上角坐标
	 */
	private void GetLeftTop(String src) throws Exception,IOException{
		byte[] bytes;
		int numStart = 0;

		bytes = src.getBytes();
		if (src.length() < 2) {
			return;
		}
		if (bytes[0] >= 'A' && bytes[0] <= 'Z') {
			if (bytes[1] >= 'A' && bytes[1] <= 'Z') { //AB<n>
				// Two uppercase letters give a column past Z: "AB" is 1*26 + 2 = 28.
				this.left = (bytes[0] - 'A' + 1) * 26 + bytes[1] - 'A' + 1;
				numStart = 2;
			} else { //A<n>
				this.left = bytes[0] - 'A' + 1;
				numStart = 1;
			}
			String numStr = src.substring(numStart);

			if (numStr.length() > 0) {
				this.top = ConvertToNum(numStr);
			}
		}
	}

	/**
	 * 取右下角坐标
	 */
	private void GetRightBottom(String src) throws Exception,IOException{
		byte[] bytes;
		int numStart = 0;

		bytes = src.getBytes();
		if (src.length() < 2) {
			return;
		}
		if (bytes[0] >= 'A' && bytes[0] <= 'Z') { //A<n>
			if (bytes[1] >= 'A' && bytes[1] <= 'Z') { //AA<n>
				this.right = (bytes[0] - 'A' + 1) * 26 + bytes[1] - 'A' + 1;
				numStart = 2;
			} else {
				//A<n>...
				this.right = bytes[0] - 'A' + 1;
				numStart = 1;
			}
			String numStr = src.substring(numStart);
			if (numStr.length() > 0) {
				this.bottom = ConvertToNum(numStr);
			}
		}
	}

	/**
	 * 构造函数
	 */
	public ExcelRect(String RangeName)throws Exception,IOException{
		String s[]=RangeName.split(":");
		// Input without exactly one colon, like "B3", leaves all four bounds at 0.
		if (s.length==2){
			GetLeftTop(s[0]);
			GetRightBottom(s[1]);
		}
	}

	/**
	 * 返回指定的矩形区域是否有效，若返回false 即表明其不存在
	 * @return boolean  
	 */
	public boolean IsValid() {
		if (this.left==0 || this.top == 0 || this.right==0 || this.bottom == 0) {
			return false;
		}
		return true;
	}

}
