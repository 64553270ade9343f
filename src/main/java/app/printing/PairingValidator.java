/*
 * Stores a single welcome test offer under one secret key, so a new remote or local offer replaces
 * the previous one. loadWelcomeOffer returns that offer only when it still fits the current
 * session. The other helpers match operations and devices to their owners and printers, and test
 * device versions.
 */
package app.printing;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PairingValidator {
/**
 * Requires major.minor.patch without leading zeros, with optional build metadata after + and no
 * pre-release part.
 */
public static final Pattern SEMVER_PATTERN = Pattern.compile("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)(?:\\+[0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*)?");
/**
 * A null array, and entries without an object input, never match.
 */
public static boolean matchesPendingOperation(JSONObject expected, JSONArray operations) {
if (operations != null) for (int i=0;i<operations.length();i++) {
JSONObject item=operations.optJSONObject(i),input=item==null?null:item.optJSONObject("input");
if (item!=null&&input!=null&&expected.optString("operation").equals(item.optString("id"))&&OwnerUtils.sameOwner(input.optJSONObject("owner"),expected.optJSONObject("owner"))) return true;
}
return false;
}
public static JSONObject loadWelcomeOffer(SealedStore prefs) {
// The operation must be a UUID in canonical lowercase form. Local offers need a local_ printer id
// of 32 lowercase hex digits, and routeless ones need valid device and pairing ids. Any other
// route, the empty default record, or a failing check yields null.
try {JSONObject of=new JSONObject(prefs.getSecret("welcome_test_offer_v1","{}")),s=prefs.getSessionInfo();if(!s.optString("token").isEmpty()&&OwnerUtils.sameOwner(of.optJSONObject("owner"),s)&&UUID.fromString(of.getString("operation")).toString().equals(of.getString("operation"))){if("local".equals(of.optString("route")))return of.optString("printer_id").matches("local_[a-f0-9]{32}")?of:null;if(of.optString("route").isEmpty()){Checks.validateIdentity(of.getString("device_id"));Checks.validateIdentity(of.getString("pairing_id"));return of;}}} catch(Exception ignored){}
return null;
}
/**
 * 1.0.0 and every 0.x.y give false; 1.0.1 and 2.0.0 give true.
 */
public static boolean isPostInitialVersion(String version) {Matcher m=SEMVER_PATTERN.matcher(version);return m.matches()&&!"0".equals(m.group(1))&&(!"1".equals(m.group(1))||!"0".equals(m.group(2))||!"0".equals(m.group(3)));}
public static void sendWelcomeOffer(SealedStore prefs,String pairingId,JSONObject status) throws IOException,JSONException {
if(!"approved".equals(status.optString("status")))return;
JSONObject s=prefs.getSessionInfo();
if(s.optString("token").isEmpty())return;
String deviceId=status.getJSONObject("device").getString("id");Checks.validateIdentity(deviceId);Checks.validateIdentity(pairingId);
JSONObject previous=loadWelcomeOffer(prefs);
// An existing offer for the same pairing keeps its operation id; a local offer has no pairing_id,
// so it is replaced.
if(previous!=null&&pairingId.equals(previous.optString("pairing_id")))return;
prefs.putSecret("welcome_test_offer_v1",new JSONObject().put("pairing_id",pairingId).put("operation",UUID.randomUUID().toString()).put("owner",OwnerUtils.buildOwner(s)).put("device_id",deviceId).toString());
}
public static void sendLocalWelcomeOffer(SealedStore prefs,String printerId) throws IOException,JSONException {
if(printerId==null||!printerId.matches("local_[a-f0-9]{32}"))throw new IllegalArgumentException("welcome_local_identity");
JSONObject s=prefs.getSessionInfo();
if(s.optString("token").isEmpty())return;
JSONObject previous=loadWelcomeOffer(prefs);
if(previous!=null&&"local".equals(previous.optString("route"))&&printerId.equals(previous.optString("printer_id")))return;
prefs.putSecret("welcome_test_offer_v1",new JSONObject().put("route","local").put("printer_id",printerId).put("operation",UUID.randomUUID().toString()).put("owner",OwnerUtils.buildOwner(s)).toString());
}
/**
 * Local printers match only a device whose device_id is local_network and whose id equals
 * printer_id; others need a non-empty device_id that is equal on both.
 */
public static boolean matchesDevice(JSONObject printer,JSONObject device) {
return device!=null&&"local".equals(printer.optString("route"))
?"local_network".equals(device.optString("device_id"))&&printer.optString("printer_id").equals(device.optString("id"))
:device!=null&&!printer.optString("device_id").isEmpty()&&printer.optString("device_id").equals(device.optString("device_id"));
}
// An exact id match decides alone; a canonical id match is only used when no exact match exists.
public static boolean hasSupportedVersion(JSONArray devices,String printerId) {
if(devices==null||printerId==null||!printerId.matches("[a-f0-9]{32}"))return false;
// Flags start true and are ANDed, so every matching entry must pass; with no exact match and
// canonical entries at 1.1.0 and 1.0.0, the result is false.
boolean exactFound=false,supported=true,canonicalFound=false,canonicalSupported=true;
for(int i=0;i<devices.length();i++){
JSONObject d=devices.optJSONObject(i);if(d==null||!d.optString("id").matches("[a-f0-9]{32}"))continue;
if(printerId.equals(d.optString("id"))){exactFound=true;supported&=isPostInitialVersion(d.optString("version"));}
else if(printerId.equals(d.optString("canonical_device_id"))){canonicalFound=true;canonicalSupported&=isPostInitialVersion(d.optString("version"));}
}
return exactFound?supported:canonicalFound&&canonicalSupported;
}
}
