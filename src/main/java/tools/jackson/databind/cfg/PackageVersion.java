/*
 * Reports the databind version through version(), returning a constant parsed once from a version
 * string, group id and artifact id.
 */
package tools.jackson.databind.cfg;

import tools.jackson.core.Version;
import tools.jackson.core.Versioned;
import tools.jackson.core.util.VersionUtil;

public final class PackageVersion implements Versioned {
    public final static Version VERSION = VersionUtil.parseVersion(
            "3.1.7", "tools.jackson.core", "jackson-databind"
    );

    @Override
    public Version version() {
        return VERSION;
    }
}
