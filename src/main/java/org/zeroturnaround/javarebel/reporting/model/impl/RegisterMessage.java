/*
 * Registration message that fills its own field set directly instead of the shared statistics
 * values: license identifiers, IDE details from the user metadata, and JVM and OS properties. Its
 * id is the license email. Without an email, getId throws NoEmailException, and since fillValues
 * calls getId first, it throws as well.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class RegisterMessage extends ReportMessage {

  public RegisterMessage(Licensing.SDKLicenseInfo licenseInfo, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super("register", MessageType.Register, licenseInfo, userMetadata, jRebelMetadata);
  }

  @Override
  protected void fillValues() {
    addValue("email", getId());
    addValue("uid", info.getUid() != null ? info.getUid() : "UNKNOWN");
    addValue("guid", info.getGuid());
    // This version comes from this class's package manifest, not from the JRebelMetadata passed
    // in, and is null when the manifest declares no specification version.
    addValue("jrebel-version", RegisterMessage.class.getPackage().getSpecificationVersion());
    addValue("ide", userMetadata.ide);
    addValue("ide-product", userMetadata.ideProduct);
    addValue("ide-version", userMetadata.ideVersion);
    addValue("ide-plugin-version", userMetadata.idePluginVersion);
    addValue("jvm-version", System.getProperty("java.version"));
    addValue("jvm-vendor", System.getProperty("java.vendor"));
    addValue("os-name", System.getProperty("os.name"));
    addValue("user-name", userMetadata.rebelUser);

  }

  @Override
  public String getId() {
    if (info.getEMail() != null) {
      return info.getEMail();
    }
    throw new NoEmailException();
  }
}
