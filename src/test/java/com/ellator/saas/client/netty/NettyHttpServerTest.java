/*
 * Starts the example context on a free port and also registers EchoService by calling
 * ServiceMappingProcessor directly. The tests then send real HTTP requests through
 * HttpURLConnection. They check the login, token and hello flow, error bodies, query, form and
 * multipart parameters, file upload, raw body and client address. call records each response's
 * token header in the token field, so a test reads token right after the call it cares about.
 */
package com.ellator.saas.client.netty;

import static org.junit.Assert.assertEquals;

import com.ellator.saas.client.annotation.ServiceMapping;
import com.ellator.saas.client.annotation.ServiceMappingProcessor;
import com.ellator.saas.client.component.HttpSaasRequest;
import com.ellator.saas.client.component.HttpSaasResponse;

import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 通过真实http请求测试示例服务和请求数据的解析
 */
public class NettyHttpServerTest {
    private static ClassPathXmlApplicationContext context;
    private static int port;
    /** 最近一次响应头中的token */
    private String token;

    /** 回显请求数据的服务 */
    @ServiceMapping("echo")
    public static class EchoService {
        @ServiceMapping("params")
        public void params(HttpSaasRequest request, HttpSaasResponse response) throws IOException {
            StringBuilder content = new StringBuilder();
            // A TreeSet sorts the names so the output order is fixed. Each value list is appended
            // through its string form, which the assertions expect as "[1, 2]".
            for (String name : new TreeSet<String>(request.getParameterNames())) {
                content.append(name).append(request.getParameterValues(name)).append(';');
            }
            FileUpload file = request.getFileUpload();
            if (file != null) {
                content.append(file.getFilename()).append('=').append(file.getString(CharsetUtil.UTF_8));
            }
            response.setContent(content.toString());
        }

        @ServiceMapping("body")
        public void body(HttpSaasRequest request, HttpSaasResponse response) {
            response.setContent(read(request.getInputStream()));
        }

        @ServiceMapping("addr")
        public void addr(HttpSaasRequest request, HttpSaasResponse response) {
            response.setContent(request.getRemoteAddr());
        }
    }

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 asks the OS for a free port. The socket is closed again so the server can bind
        // that port.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        // This must come before the context is created, because the requests below all go to this
        // port.
        System.setProperty("saas.port", String.valueOf(port));
        context = new ClassPathXmlApplicationContext("saas-example.xml");
        new ServiceMappingProcessor().postProcessAfterInitialization(new EchoService(), "echoService");
    }

    @AfterClass
    public static void stopServer() {
        context.close();
    }

    private static String read(InputStream in) {
        // The "\\A" delimiter makes the whole stream one token; an empty stream has no token and
        // yields "".
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    private String call(String path, String header, String value, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (header != null) {
            connection.setRequestProperty(header, value);
        }
        if (body != null) {
            // Enabling output makes HttpURLConnection send a POST; calls without a body stay GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // Error cases are also expected as 200, with the error carried in the JSON body.
        assertEquals(200, connection.getResponseCode());
        token = connection.getHeaderField(NettyHttpHeaders.Names.X_AUTH_TOKEN);
        return read(connection.getInputStream());
    }

    @Test
    public void servesLoginAndHelloWithTokenInHeaderOrCookie() throws IOException {
        assertEquals("\"tom\"", call("/login?user=tom", null, null, null, null));
        String loginToken = token;
        String hello = "{\"user\":\"tom\",\"remoteAddr\":\"127.0.0.1\"}";
        assertEquals(hello, call("/hello", NettyHttpHeaders.Names.X_AUTH_TOKEN, loginToken, null, null));
        assertEquals(hello, call("/hello", "Cookie", "X-Auth-Token=" + loginToken, null, null));
        // The hello response carries the same token that login issued.
        assertEquals(loginToken, token);
        assertEquals("{\"status\":\"BUSINESS_EXCEPTION\",\"message\":\"用户名不能为空\"}",
                call("/login?user=", null, null, null, null));
        assertEquals("{\"status\":\"BUSINESS_EXCEPTION\",\"message\":\"系统内部发生错误:请求的服务不存在\"}",
                call("/nope", null, null, null, null));
    }

    @Test
    public void requestDataReachesHandler() throws IOException {
        // Query values a=1&a=2 and the form body b=x must all reach the service, together and
        // sorted by name.
        assertEquals("a[1, 2];b[x];", call("/echo/params?a=1&a=2", null, null,
                "application/x-www-form-urlencoded", "b=x"));
        // Multipart body with boundary B: two fields named c and one file a.txt whose non-ASCII
        // text must round-trip as UTF-8.
        String multipart = "--B\r\nContent-Disposition: form-data; name=\"c\"\r\n\r\n3\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"c\"\r\n\r\n4\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n文件内容\r\n--B--\r\n";
        assertEquals("c[3, 4];a.txt=文件内容", call("/echo/params", null, null, "multipart/form-data; boundary=B", multipart));
        // A JSON body is not form-decoded and is read back unchanged from the input stream.
        assertEquals("{\"k\":1}", call("/echo/body", null, null, "application/json", "{\"k\":1}"));
        assertEquals("127.0.0.1", call("/echo/addr", null, null, null, null));
        // An X-Forwarded-For header replaces the socket address as the remote address.
        assertEquals("10.1.2.3", call("/echo/addr", NettyHttpHeaders.Names.X_FORWARDED_FOR, "10.1.2.3", null, null));
    }
}
