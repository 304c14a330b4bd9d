<%
	SylaRia.SaveDocObj saveDoc = new SylaRia.SaveDocObj(request, response);
	saveDoc.saveToFile();
	saveDoc.returnOK();
	saveDoc.close();
%>
