<%@ page contentType="text/plain" %>hello from JSP <%= request.getRequestURI() %>
