// Stand-in for the host CMS's PathUtil: only the member this library calls.
package info.magnolia.cms.util;

public final class PathUtil {

    public static String addLeadingSlash(String path) {
        return path.startsWith("/") ? path : "/" + path;
    }
}
