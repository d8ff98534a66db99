/* Stand-in of the platform's IOperateInfo (host platform, not rebuilt): one message of an operation. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();

    String getLevel();
}
