/* Stand-in of the platform's period-close check contract (host platform, not rebuilt): the close run calls each check on the org and period. */
package kd.bos.ext.fi.fcm;

public interface IClosePeriodCheckPlugin {
    CheckResult execute(CheckContext context) throws Throwable;
}
