/* Stand-in of the platform's UserProp (host platform, not rebuilt): the property kind that instanceof checks and defaults need. */
package kd.bos.entity.property;

public class UserProp extends BasedataProp {}
