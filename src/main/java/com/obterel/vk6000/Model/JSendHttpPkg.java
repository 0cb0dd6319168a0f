/*
 * Describes one HTTP request as plain data: the method, the target URL, a form-encoded parameter
 * string, and three headers, each held as a JSendHttpContent name/value pair. Nothing here builds
 * or sends the request, and no value is checked or derived. For example, the Content-Length value
 * is stored as given, not computed from Parameter. Every field starts as null until its setter is
 * called.
 */
package com.obterel.vk6000.Model;

//{
//        "Method":"POST",
//        "CmdUrl":"http://<host>/VSC.CgiService/ViewerService.aspx",
//        "Parameter":"aModule=b3BfUmVhZEVESUQ=&openReason=1&openFrom=1",
//        "Content": { "Val": "application/x-www-form-urlencoded",
//                "HeaderField": "Content-Type"
//                },
//        "ContentLength": { "Val": "56",
//                "HeaderField": "Content-Length"
//                },
//        "UserAgent": { "Val": "HttpConnector",
//                "HeaderField": "User-Agent"
//
//                }
//        }

public class JSendHttpPkg
{

    private String Method;
    private String CmdUrl;
    private String Parameter;
    /**
     * Each header object bundles both the header name and its value, so the field name alone does
     * not fix which header is sent.
     */
    private JSendHttpContent ContentType;
    private JSendHttpContent ContentLength;
    private JSendHttpContent UserAgent;

    public String getMethod() {
        return Method;
    }
    public void setMethod(String method) {
        Method = method;
    }

    public String getCmdUrl() {
        return CmdUrl;
    }
    public void setCmdUrl(String cmdUrl) {
        CmdUrl = cmdUrl;
    }

    public String getParameter() {
        return Parameter;
    }
    public void setParameter(String parameter) {
        Parameter = parameter;
    }

    public JSendHttpContent getContentType() {
        return ContentType;
    }
    public void setContentType(JSendHttpContent contentType) {
        ContentType = contentType;
    }

    public JSendHttpContent getContentLength() {
        return ContentLength;
    }
    public void setContentLength(JSendHttpContent contentLength) {
        ContentLength = contentLength;
    }

    public JSendHttpContent getUserAgent() {
        return UserAgent;
    }
    public void setUserAgent(JSendHttpContent userAgent) {
        UserAgent = userAgent;
    }

    @Override
    public String toString() {
        // The nested headers print through their own toString, and any header that was never set
        // prints as null.
        return "JSendHttpPkg{" +
                "Method='" + Method + '\'' +
                ", CmdUrl='" + CmdUrl + '\'' +
                ", Parameter='" + Parameter + '\'' +
                ", ContentType=" + ContentType +
                ", ContentLength=" + ContentLength +
                ", UserAgent=" + UserAgent +
                '}';
    }
}
