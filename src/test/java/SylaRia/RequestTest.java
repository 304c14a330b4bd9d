/*
 * Posts encoded XML bodies to WordRequest and ExcelRequest, built either from a request plus
 * response or from a page context, and reads back data regions, cells and HTML form fields. It
 * also checks the markers written by returnOK and showPage, and the exception messages for a
 * missing field, sheet, cell or range.
 */
package SylaRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static SylaRia.ResponseTest.assertFails;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

public class RequestTest {
	/**
	 * Shared by the request-plus-response objects; the page-context objects get their own fresh
	 * responses, so only byResponse's markers are checked.
	 */
	private MockHttpServletResponse response = new MockHttpServletResponse();

	/** the control's post of a data page: ENC(xml) as the whole body */
	private static MockHttpServletRequest post(String xml) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/SaveData.jsp");
		// The encoded XML forms the whole raw body, with no form parameters around it.
		request.setContent(FunctionLib.hiddenFieldEncode(xml).getBytes());
		return request;
	}

	private static String b64(String s) throws Exception {
		return FunctionLib.BS64Encode_UTF8(s);
	}

	private static String htmlFields() throws Exception {
		// Both the field name and its value are posted Base64-encoded, and the name is in upper
		// case.
		return "<HTMLFields><Input Name=\"" + b64("USERNAME") + "\">" + b64("王五") + "</Input></HTMLFields>";
	}

	private void assertMarkers(String page) {
		// returnOK writes the first marker and showPage(400, 300) writes the second, with the
		// width and height at its end, so the order of the two calls decides the text.
		assertEquals("<!--SOAOffice_ServerPage_SaveOK_6E93--><!--SOAOffice_ServerPage_ShowSelf_8EA6_400_300-->", page);
	}

	@Test
	public void wordRequestReadsThePostedRegionsAndFields() throws Exception {
		// Regions are posted with an SOA_ prefix but opened by their bare name, as the Name and
		// Total lookups below show.
		String xml = "<WordRequest><DataRegion Name=\"" + b64("SOA_Name") + "\">" + b64("李四")
				+ "</DataRegion><DataRegion Name=\"" + b64("SOA_Total") + "\">" + b64("12") + "</DataRegion>" + htmlFields() + "</WordRequest>";
		WordRequest byResponse = new WordRequest(post(xml), response);
		WordRequest byPage = new WordRequest(new MockPageContext(null, post(xml), new MockHttpServletResponse()));
		for (WordRequest word : new WordRequest[] { byResponse, byPage }) {
			assertEquals("李四", word.openDataRegion("Name").getValue());
			assertEquals("12", word.openDataRegion("Total").getValue());
			// The lookup with "userName" finds the field posted as USERNAME, so the test expects
			// the name match to ignore case.
			assertEquals("王五", word.RequestFormField("userName"));
		}
		byResponse.returnOK();
		byResponse.showPage(400, 300);
		assertMarkers(response.getContentAsString());
		assertFails("\"Missing\" 页面域<Input>不存在", () -> byResponse.RequestFormField("Missing"));
	}

	@Test
	public void excelRequestReadsThePostedCells() throws Exception {
		// One cell is addressed by its A1-style name and the other by Row and Col attributes,
		// covering both forms openCell and openCellXY read.
		String xml = "<ExcelRequest><Sheet Name=\"" + b64("表1") + "\"><Cell Name=\"B2\">" + b64("甲")
				+ "</Cell><Cell Row=\"3\" Col=\"2\">" + b64("乙") + "</Cell></Sheet>" + htmlFields() + "</ExcelRequest>";
		ExcelRequest byResponse = new ExcelRequest(post(xml), response);
		ExcelRequest byPage = new ExcelRequest(new MockPageContext(null, post(xml), new MockHttpServletResponse()));
		for (ExcelRequest excel : new ExcelRequest[] { byResponse, byPage }) {
			ExcelReqSheet sheet = excel.openSheet("表1");
			assertEquals("表1", sheet.getSheetName());
			assertEquals("甲", sheet.openCell("B2").getValue());
			assertEquals("乙", sheet.openCellXY(3, 2).getValue());
			assertTrue(sheet.CellExists(3, 2));
			// Row 3, column 2 exists while row 2, column 3 does not, so CellExists takes the row
			// first.
			assertFalse(sheet.CellExists(2, 3));
			assertEquals("王五", excel.RequestFormField("UserName"));
		}
		byResponse.returnOK();
		byResponse.showPage(400, 300);
		assertMarkers(response.getContentAsString());
	}

	@Test
	public void excelRequestRefusesMissingSheetsRangesAndCells() throws Exception {
		String xml = "<ExcelRequest><Sheet Name=\"" + b64("S") + "\"><Cell Name=\"B2\">" + b64("v") + "</Cell></Sheet></ExcelRequest>";
		ExcelRequest excel = new ExcelRequest(post(xml), response);
		assertFails("\"T\" 工作表不存在", () -> excel.openSheet("T"));
		ExcelReqSheet sheet = excel.openSheet("S");
		// A name covering several cells is refused by openCell even though its top-left cell, B2,
		// exists.
		assertFails("\"B2:C3\" 是包含若干单元格的区域", () -> sheet.openCell("B2:C3"));
		assertFails("\"C3\" 单元格不存在", () -> sheet.openCell("C3"));
		// B2 is row 2, column 2, yet openCellXY(2, 2) does not find the cell posted under
		// Name="B2"; coordinates only match Row and Col attributes.
		assertFails("Row=2,Col=2 指定的单元格不存在", () -> sheet.openCellXY(2, 2));
	}
}
