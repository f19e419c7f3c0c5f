/*
 * Holds a trial registration form and renders it, plus details of the environment, as a URL query
 * string through toString. preFilled seeds the first and last name from the cached OS user and
 * leaves the other fields empty with no installation GUID. Every value goes through tourl, which
 * URL-encodes it as UTF-8 before it is appended. Client settings and system properties are read
 * again on each toString call.
 */
package org.zeroturnaround.jrebel.client.licensing;

import com.talnolio.common.reporting.EclipseOptimizerUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.zeroturnaround.common.OsUser;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class TrialRegistrationFormData {

  private final String firstName;
  private final String lastName;
  private final String email;
  private final String phone;
  private final String company;
  
  private final String installationGuid;
  
  public TrialRegistrationFormData(String firstName, String lastName, String email,
      String phone, String company, String installationGuid) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.phone = phone;
    this.company = company;
    this.installationGuid = installationGuid;
  }
  
  public static TrialRegistrationFormData preFilled() {
    // Null names become empty strings, but the GUID stays null.
    OsUser user = OsUser.getCached();
    TrialRegistrationFormData formData = new TrialRegistrationFormData( 
        user.getFirstName() != null ? user.getFirstName() : "", 
        user.getLastName() != null ? user.getLastName() : "",
        "", "", "", null );    
    return formData;
  }
  
  /**
   * Null stays null, and StringBuilder.append then writes the text "null", so a missing GUID
   * yields "&guid=null".
   */
  private static String tourl( String s ) {
    if ( s == null ) {
      return null;
    }
    try {
      // Spaces become "+" and reserved characters are percent-escaped, e.g. "Ann Lee" becomes
      // "Ann+Lee" and "a&b" becomes "a%26b".
      return URLEncoder.encode( s, "UTF-8" );
    }
    catch ( UnsupportedEncodingException ex ) {
      // Java guarantees UTF-8 support, so this branch does not run in practice; it would return
      // the raw string.
      ex.printStackTrace();
      return s;
    }
  }
  
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    // Starts with "?", so the result is a complete query string, not a fragment joined with "&".
    result.append( "?referer_url=IDE" );
    result.append( "&email=" ).append( tourl( this.email ) );
    result.append( "&first_name=" ).append( tourl( this.firstName ) );
    result.append( "&last_name=" ).append( tourl( this.lastName ) );
    result.append( "&phone=" ).append( tourl( this.phone ) );
    result.append( "&organization=" ).append( tourl( this.company ) );
    result.append( "&output_format=json" );
    
    // os.name is sent twice, as client_os and as os-name.
    result.append( "&client_os=" ).append( tourl( System.getProperty( "os.name" ) ) );

    result.append( "&guid=" ).append( tourl( this.installationGuid ) );

    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
    result.append( "&jrebel-version=" ).append( tourl( settings.getProperty( "rebel.version" ) ) );
    result.append( "&ide=" ).append( tourl( settings.getProperty( "rebel.env.ide" ) ) );
    result.append( "&ide-product=" ).append( tourl( settings.getProperty( "rebel.env.ide.product" ) ) );
    result.append( "&ide-version=" ).append( tourl( settings.getProperty( "rebel.env.ide.version" ) ) );
    result.append( "&jvm-version=" ).append( tourl( System.getProperty( "java.version" ) ) );
    result.append( "&jvm-vendor=" ).append( tourl( System.getProperty( "java.vendor" ) ) );
    result.append( "&os-name=" ).append( tourl( System.getProperty( "os.name" ) ) );
    
    // source=optimizer is added only when an optimizer version is found.
    if (EclipseOptimizerUtil.getEclipseOptimizerVersion() != null) {
      result.append("&source=optimizer");
    }
    
    return result.toString();
  }

  public String getFirstName() { return firstName; }
  public String getLastName() { return lastName; }
  public String getEmail() { return email; }
}
