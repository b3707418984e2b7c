// Stand-in for the net.ihg utility library (not served by any registry): same helpers as net.ihg.util.FileUtil.
package net.ihg.mutil;

public class FileUtil extends net.ihg.util.FileUtil {
}
