/* Stand-in of the platform's ResManager (host platform, not rebuilt): a localised text is its default text, formatted with the arguments given. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
