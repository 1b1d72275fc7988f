package WelroRel;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClsSrvUtilsTest
{
    // test double of a servlet interface: getXxxNames answers the keys, getXxx(name) the value
    @SuppressWarnings("unchecked")
    private static <T> T servletDouble(Class<T> cls, Map<String, String> mapValues, Object objContext, String szRealPath)
    {
        // The proxy answers only the five listed methods and throws for any other. A test
        // therefore fails at once if the code under test calls a method the double does not model;
        // args[0] is the requested name.
        return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[] {cls}, (proxy, method, args) ->
        {
            switch (method.getName())
            {
                case "getParameterNames":
                case "getInitParameterNames":
                    return Collections.enumeration(mapValues.keySet());
                case "getParameter":
                case "getInitParameter":
                    return mapValues.get(args[0]);
                case "getServletContext":
                    return objContext;
                case "getRealPath":
                    return szRealPath;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    @Test
    void servletParameters()
    {
        // the container has decoded the parameters already: "+" and "%" stay as they are
        HttpServletRequest request = servletDouble(HttpServletRequest.class, Map.of("name", "a+b%41", "x", "1"), null, null);
        // The parameters come back in a map unchanged, with no second decoding.
        assertEquals(Map.of("name", "a+b%41", "x", "1"), ClsSrvUtils.GetCGIParams(request));

        ServletContext context = servletDouble(ServletContext.class, Map.of("db", "ctx", "only", "c"), null, "/srv/webapps/geo/");
        ServletConfig config = servletDouble(ServletConfig.class, Map.of("db", "cfg", "port", "80"), context, null);
        // Both config and context define "db"; the expected "ctx" shows the context value wins,
        // while the keys from both sides are merged into one table.
        Hashtable<String, String> hParams = ClsSrvUtils.GetServletParams(config);
        assertEquals(Map.of("db", "ctx", "only", "c", "port", "80"), hParams);
        // A null config gives an empty table instead of an exception.
        assertTrue(ClsSrvUtils.GetServletParams(null).isEmpty());

        // Without a "Context" init parameter, the name is taken from the real path:
        // "/srv/webapps/geo/" gives its last directory with a leading slash, "/geo".
        assertEquals("/geo", ClsSrvUtils.GetServletContextName(config));
        ServletConfig configNamed = servletDouble(ServletConfig.class, Map.of("Context", "/named"), context, null);
        // A "Context" init parameter takes precedence over the real path.
        assertEquals("/named", ClsSrvUtils.GetServletContextName(configNamed));
        ServletContext contextRoot = servletDouble(ServletContext.class, Map.of(), null, "webapp");
        // A real path with no separator, "webapp", yields an empty name.
        assertEquals("", ClsSrvUtils.GetServletContextName(servletDouble(ServletConfig.class, Map.of(), contextRoot, null)));
    }

    @Test
    void urlDecodeAndDayTime(@TempDir Path tmp)
    {
        // Points the shared static error-log name at the temp directory, so any log write made
        // during decoding lands there.
        ClsUtils.szErrLogFileName = tmp.resolve("srverror.log").toString();
        // "+" becomes a blank, and each "%" with two hex digits becomes the char of that byte
        // value: %DF gives ß and %2F gives "/".
        assertEquals("Stra\u00dfe 1/2", ClsSrvUtils.UrlDecode("Stra%DFe+1%2F2".toCharArray()));
        // a "%" without two hex digits after it stays
        assertEquals("100%", ClsSrvUtils.UrlDecode("100%".toCharArray()));
        // An incomplete "%4" and a non-hex "%zz" stay as they are, while the "+" after them is
        // still decoded.
        assertEquals("5%4", ClsSrvUtils.UrlDecode("5%4".toCharArray()));
        assertEquals("%zz a", ClsSrvUtils.UrlDecode("%zz+a".toCharArray()));
        // Only the pattern is checked: two capitalized three-letter words followed by eight
        // digits.
        assertTrue(ClsSrvUtils.GetDayTimeFileFormat().matches("[A-Z][a-z]{2}[A-Z][a-z]{2}\\d{8}"));
    }
}
