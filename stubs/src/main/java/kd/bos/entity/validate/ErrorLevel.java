/* Stand-in of the platform's ErrorLevel (host platform, not rebuilt). */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
