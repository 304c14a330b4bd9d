<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>SOAOffice</title></head>
<body>
<%
	SylaRia.WordResponse wordResponse = new SylaRia.WordResponse();
	wordResponse.openDataRegion("Title").setValue("Contract");

	SylaRia.SOAOfficeCtrl ctrl = new SylaRia.SOAOfficeCtrl(pageContext);
	ctrl.SaveDocURL = "SaveDoc.jsp";
	ctrl.Caption = "SOAOffice example";
	ctrl.assign(wordResponse);
	ctrl.webOpen("doc/test.doc", 1, "guest", "Word.Document");
%>
</body>
</html>
