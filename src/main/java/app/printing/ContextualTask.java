/*
 * Bundles several small callbacks into one class: the constructor stores a target and two payload
 * objects, and each interface method casts them to the types it needs. parse writes a downloaded
 * document into an encrypted queue file. get runs one of three tasks chosen by kind: a connection
 * check, device pairing, or a dashboard refresh. onResult opens a shared PDF or page, and run
 * renders a page preview. Each instance is meant for one of these methods, so the objects passed
 * in must match that method's casts or a ClassCastException follows.
 */
package app.printing;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;
import ro.solvador.print.PrintStudioActivity;
import ro.solvador.print.PrivateQueueService;
import ro.solvador.print.SharedPageActivity;

public final class ContextualTask implements ResponseParser,JsonSupplier,JsonCallback,ThrowingRunnable {
// kind selects which of the task bodies below runs
public final int kind;public final Object target;public final Object first;public final Object second;
public ContextualTask(Object target,Object first,Object second,int kind){this.kind = kind;this.target=target;this.first=first;this.second=second;}
/**
 * Takes second before first, the reverse of the other constructor, so callers must pass the
 * payloads in this order.
 */
public ContextualTask(MainActivity activity,Object second,Object first,int kind){
this.kind = kind;target=activity;this.second=second;this.first=first;}
/**
 * Expects target to be a JobStore, first the job metadata holding the byte count, and second the
 * job name from which the queue file name is derived.
 */
@Override public Object parse(ByteArrayInputStream stream) throws IOException,InvalidAlgorithmParameterException,InvalidKeyException,KeyStoreException,NoSuchAlgorithmException,NoSuchProviderException,UnrecoverableKeyException,CertificateException,BadPaddingException,IllegalBlockSizeException,NoSuchPaddingException,JSONException {
JobStore jobStore=(JobStore)target;
JSONObject meta=(JSONObject)first;
String name=(String)second;{
// Reads until exactly meta.bytes bytes arrive or the stream ends. For bytes=5000 and a stream that
// ends after 4096, off stays 4096 and an IOException is thrown before anything is written. The
// derived queue file name is passed both as the storage name and as the first argument of encrypt.
// The plaintext buffer is zeroed in finally on success or failure.
int size=(int)meta.getLong("bytes");byte[] buffer=new byte[size];int off=0;try{int read;while ((off<size)&&((read=stream.read(buffer,off,size-off))!=-1)) {off+=read;}if (off!=size) {throw new IOException(L10n.translate("Document incomplet."));}((FileStore)jobStore.files).writeEncrypted(JobStore.queueFileName(name),((ApiClient)jobStore.crypto).encrypt(JobStore.queueFileName(name),buffer));}finally{Arrays.fill(buffer,(byte)0);}
// Returns null; the outcome is the encrypted file written above.
return null;
}}
@Override public JSONObject get() throws IOException,InvalidAlgorithmParameterException,InvalidKeyException,KeyStoreException,NoSuchAlgorithmException,NoSuchProviderException,UnrecoverableKeyException,CertificateException,InvalidKeySpecException,BadPaddingException,IllegalBlockSizeException,NoSuchPaddingException,JSONException {
switch(kind) {
case 1:{MainActivity activity=(MainActivity)target;
JSONObject ack=(JSONObject)first;
JSONObject s=(JSONObject)second;
// verifyConnection runs first against the stored session, so if it throws, no aliases are hidden
// and no UI state is returned.
JobStore.verifyConnection(ack,activity.prefs.getSessionInfo());PrinterUtils.hidePrinterAliases(activity.prefs,s);return activity.buildUiState();}
// A non-null second value is a QR pairing token used directly; null means first holds a manually
// typed code that must be redeemed through the server.
case 2:{MainActivity activity=(MainActivity)target;
String pairingCode=(String)second;
SealedStore prefs;
String rawCode=(String)first;
// Manual path: it refuses if a pairing is pending or if an account id is kept without a token. It
// sends the lowercase hex SHA-256 of the prefixed normalized code, 64 characters, as lookup_hash.
// It accepts a ticket of at most 10000 characters that parses to exactly four keys with v=1, a
// 16-byte salt, a 12-byte IV and an 80–2064 byte ciphertext. It derives a 256-bit key with PBKDF2
// at 210000 iterations and decrypts with AES-GCM plus a fixed AAD. The password and key bytes are
// cleared in finally. The session snapshot is then compared again, so a change during these slow
// steps aborts before pairing.
FileStore fileStore=new FileStore(prefs=activity.prefs);if (pairingCode==null) {String name="Android • "+Build.MODEL;FirstHandoffStore receiver=new FirstHandoffStore(activity,0);JSONObject s=prefs.getSessionInfo();if (fileStore.getPendingPairing()!=null) {throw new IOException(L10n.translate("O asociere este deja în curs. Finalizeaz-o sau închide-o înainte de alta."));}if(!s.optString("account_id").isEmpty()&&s.optString("token").isEmpty()){throw new IOException(L10n.translate("Identitatea este păstrată. Recuperează sesiunea înainte de o nouă asociere."));}ApiClient api=new ApiClient(s.getString("origin"),s.getString("token"));JSONObject request=new JSONObject();byte[] hash=MessageDigest.getInstance("SHA-256").digest("qri-manual-v1:".concat(PairingCodes.normalizeWindowsCode(rawCode)).getBytes(StandardCharsets.US_ASCII));StringBuilder hex=new StringBuilder();for(byte b:hash)hex.append(String.format(Locale.ROOT,"%02x",b&255));String ticket=api.postJson("/v2/private/pairing/manual/lookup",request.put("lookup_hash",hex.toString())).getString("ticket");if(ticket==null||ticket.length()>10000)throw new IOException("manual_ticket_size");JSONObject body=new JSONObject(ticket);if(body.length()!=4||body.getInt("v")!=1)throw new IOException("manual_ticket_shape");byte[] salt=PairingCodes.decodeUrlTicket(body.getString("salt"),16),iv=PairingCodes.decodeUrlTicket(body.getString("iv"),12),encrypted=PairingCodes.decodeUrlTicket(body.getString("ciphertext"),-1);if(encrypted.length<80||encrypted.length>2064)throw new IOException("manual_ticket_size");PBEKeySpec kdf=new PBEKeySpec(PairingCodes.normalizeWindowsCode(rawCode).toCharArray(),salt,210000,256);String token;byte[] encoded=null;try{encoded=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(kdf).getEncoded();Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(encoded,"AES"),new GCMParameterSpec(128,iv));cipher.updateAAD("QRI-MANUAL-PAIR-V1".getBytes(StandardCharsets.US_ASCII));token=new String(cipher.doFinal(encrypted),StandardCharsets.UTF_8);}finally{kdf.clearPassword();if(encoded!=null)Arrays.fill(encoded,(byte)0);}if(!s.toString().equals(prefs.getSessionInfo().toString()))throw new IOException(L10n.translate("Sesiunea s-a schimbat. Încearcă din nou."));fileStore.pairFromQr(token,name,receiver);}else fileStore.pairFromQr(pairingCode,"Android • "+Build.MODEL,new FirstHandoffStore(activity,0));return new JSONObject();}
// Reconcile runs, and the queue service starts, only with an active entitlement. Share state is
// read and written under ApiClient.LOCK. job_status is rewritten only when the queued job appears
// in the fetched jobs with a different status. _ui_key is computed last so it covers devices, jobs,
// local_queue and the refreshed plan.
default:{MainActivity activity=(MainActivity)target;JSONObject account=(JSONObject)first;ApiClient api = (ApiClient)second;EntitlementInfo entitlement=OwnerUtils.refreshPlan(activity.prefs,api,Build.MODEL);if(entitlement.isActive()&&KeyVerifier.getInstance(activity).reconcile(account,entitlement)>0){PrivateQueueService.start(activity);}JSONObject result=new JSONObject();JSONObject inventory=api.getJson("/v1/devices");result.put("devices",inventory.getJSONArray("devices"));JSONObject defaultPrinter=api.getJson("/v1/printers/default");LocalPrinterCatalog.saveSnapshot(activity.prefs,new JSONObject().put("origin",(String)api.storage).put("token",(String)api.source).put("account_id",account.optString("account_id")),defaultPrinter,System.currentTimeMillis());result.put("jobs",api.getJson("/v1/jobs").getJSONArray("jobs"));ApiClient printStore=activity.createPrintStore();JSONArray jobs=result.getJSONArray("jobs");Object lock=ApiClient.LOCK;synchronized (lock) {JSONObject shareState=printStore.loadShareState();if("queued".equals(shareState.optString("phase"))&&shareState.has("job_id")){int i=0;while (true){if (!(i<jobs.length())) {break;}JSONObject job=jobs.getJSONObject(i);if(shareState.getString("job_id").equals(job.optString("id"))){String status=job.optString("status");if(!status.equals(shareState.optString("job_status"))){shareState.put("job_status",status);((SealedStore)printStore.storage).putSecret("direct_share",shareState.toString());}break;}i++;}}}result.put("local_queue",activity.buildUiState());result.put("plan",entitlement.raw);result.put("_ui_key",JsonCanonicalizer.toCanonicalString(result));return result;}
}
}
/**
 * Compares the captured session snapshot with the current one and shows an error instead of
 * opening anything if they differ, so a result fetched for another session is dropped.
 */
@Override public void onResult(JSONObject result) {
MainActivity activity=(MainActivity)target;{
JSONObject s=(JSONObject)first;
// When result.pdf is true, id must be an https URL or IllegalArgumentException is thrown; it then
// becomes the URI and name of a single PDF document sent to the printer list. Otherwise id goes to
// SharedPageActivity as the text extra.
String id=(String)second;{if(!s.toString().equals(activity.prefs.getSessionInfo().toString())){activity.setStatusMessage(L10n.translate("Sesiunea s-a schimbat. Încearcă din nou."),true);return;}if(result.optBoolean("pdf")){if(!PairingCodes.isHttpsUrl(id)){throw new IllegalArgumentException();}activity.openPrinterList("share",Collections.singletonList(new PrintDocument(Uri.parse(id),"application/pdf",id)));}else activity.startActivity(new Intent(activity,SharedPageActivity.class).putExtra("android.intent.extra.TEXT",id));}
}}
/**
 * Writes the rendered page into bmp[0], so the caller passes a one-element array and reads the
 * bitmap after run returns; an IOException from rendering leaves the slot unchanged.
 */
@Override public void run() throws IOException {
PrintStudioActivity activity=(PrintStudioActivity)target;
Bitmap[] bmp=(Bitmap[])first;
DocumentEntry entry=(DocumentEntry)second;{bmp[0]=PdfSheetBuilder.renderPage(activity,entry,1200);}
}
}
