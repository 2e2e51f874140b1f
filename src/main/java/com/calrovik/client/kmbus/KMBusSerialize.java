/*
 * Converts invoke requests and responses to and from strings using Java serialization. Each
 * serialized byte is mapped to one ISO-8859-1 character, which covers all 256 byte values, so the
 * bytes round-trip exactly. A null object encodes to an empty string, and a null or empty string
 * decodes to null. Responses are read through ResponseInputStream, which refuses classes outside a
 * short list of packages; requests use a plain ObjectInputStream.
 */
package com.calrovik.client.kmbus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

//消息总线消息的传递的序列化和反序列化
public class KMBusSerialize {
    //将请求远程方法序列化为字符串

    public static String encodeRequest(KMBusInvokeRequest request) throws Exception {
        if (request == null) {
            return "";
        } else {
            ByteArrayOutputStream b_out = new ByteArrayOutputStream();
            ObjectOutputStream o_out = new ObjectOutputStream(b_out);
            o_out.writeObject(request);
            String requestString = new String(b_out.toByteArray(), "ISO-8859-1");
            return requestString;
        }
    }

    //将字符串反序列化为对象
    public static KMBusInvokeRequest decodeRequest(String requestString) throws Exception {
        if (requestString == null || requestString.length() == 0) {
            return null;
        }
        ByteArrayInputStream b_in = new ByteArrayInputStream(requestString.getBytes("ISO-8859-1"));
        ObjectInputStream o_in = new ObjectInputStream(b_in);
        // Unlike decodeResponse, this reader resolves any class on the classpath.
        return (KMBusInvokeRequest) o_in.readObject();
    }

    //返回对象序列化为字符串
    public static String encodeResponse(KMBusInvokeResponse response) throws Exception {
        if (response == null) {
            return "";
        } else {
            ByteArrayOutputStream b_out = new ByteArrayOutputStream();
            ObjectOutputStream o_out = new ObjectOutputStream(b_out);
            o_out.writeObject(response);
            String responseString = new String(b_out.toByteArray(), "ISO-8859-1");
            return responseString;
        }
    }

    //返回字符串反序列化为对象
    public static KMBusInvokeResponse decodeResponse(String responseString) throws Exception {
        if (responseString == null || responseString.length() == 0) {
            return null;
        }
        ByteArrayInputStream b_in = new ByteArrayInputStream(responseString.getBytes("ISO-8859-1"));
        ObjectInputStream o_in = new ResponseInputStream(b_in);
        return (KMBusInvokeResponse) o_in.readObject();
    }

    //返回只能含消息总线的类和java.lang、java.util、java.math中的类（及其数组），其他类拒绝反序列化
    private static class ResponseInputStream extends ObjectInputStream {
        ResponseInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // The class is resolved first and the check runs on the result, with arrays judged by
            // their innermost component; for example, String[][] unwraps to java.lang.String and
            // passes.
            Class<?> type = super.resolveClass(desc);
            Class<?> element = type;
            while (element.isArray()) {
                element = element.getComponentType();
            }
            String name = element.getName();
            // A name with no dot gives lastIndexOf -1, clamped to 0, so the package is empty and
            // rejected; packages must match exactly, so a subpackage such as java.util.concurrent
            // is refused.
            String pkg = name.substring(0, Math.max(name.lastIndexOf('.'), 0));
            // Primitives and arrays of them, for example int[], are accepted.
            if (element.isPrimitive() || pkg.equals("java.lang") || pkg.equals("java.util") || pkg.equals("java.math")
                    || pkg.equals("com.calrovik.client.kmbus")) {
                return type;
            }
            throw new InvalidClassException(name, "not allowed in a KMBus response");
        }
    }
}
