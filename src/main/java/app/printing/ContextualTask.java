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

/**
 * One class serves many callbacks. Each method casts target, first and second to the types its
 * role needs, and kind picks the body where a method has several.
 */
public final class ContextualTask implements DocumentReader,JsonSupplier,JsonCallback,ThrowingRunnable,R.b,Q.g_2 {
// kind selects which of the task bodies below runs
public final int kind;public final Object target;public final Object first;public final Object second;
public ContextualTask(Object target,Object first,Object second,int kind){this.kind = kind;this.target=target;this.first=first;this.second=second;}
/**
 * The argument order differs here: second comes before first, unlike the other constructor.
 */
public ContextualTask(MainActivity activity,Object second,Object first,int kind){
this.kind = kind;target=activity;this.second=second;this.first=first;}
@Override public Object a() {
O.a_2 scheduler=(O.a_2)target;
J.i_2 eventContext=(J.i_2)first;
J.h_2 eventData=(J.h_2)second;
{{Q.i_2 eventStore=(Q.i_2)scheduler.d;G.c priority=eventContext.c_2;String s=eventData.a;String s2=eventContext.a;String tag="TRuntime.".concat("SQLiteEventStore");if(Log.isLoggable(tag,3)){Log.d(tag,"Storing event with priority="+priority+", name="+s+" for destination "+s2);}((Long)eventStore.h(new ContextualTask(eventStore,eventData,eventContext,7))).longValue();scheduler.a.a(eventContext,1,false);return null;}}
}
@Override public Object apply(Object input) {
M.c cacheFull=M.c.CACHE_FULL;
Q.i_2 eventStore=(Q.i_2)target;
switch(kind) {
// Stores one event; payloads above the inline limit go to event_payloads in chunks.
case 7:{J.h_2 eventData=(J.h_2)first;J.m_2 payload=eventData.c;String s=eventData.a;J.i_2 eventContext=(J.i_2)second;SQLiteDatabase db=(SQLiteDatabase)input;Q.a_2 config=eventStore.n;if((eventStore.a().compileStatement("PRAGMA page_count").simpleQueryForLong()*eventStore.a().compileStatement("PRAGMA page_size").simpleQueryForLong())>=config.a){eventStore.w(1L,cacheFull,s);return-1L;}Long l=Q.i_2.f(db,eventContext);long contextId;if(l!=null){contextId=l.longValue();}else{ContentValues contextValues=new ContentValues();contextValues.put("backend_name",eventContext.a);contextValues.put("priority",Integer.valueOf(T.a_2.a(eventContext.c_2)));contextValues.put("next_request_ms",Integer.valueOf(0));byte[] extras=eventContext.b;if(extras!=null){contextValues.put("extras",Base64.encodeToString(extras,0));}contextId=db.insert("transport_contexts",null,contextValues);}
// Payloads up to maxInline bytes go in the payload column. Larger ones leave that column as an
// empty array and are split into event_payloads.
int maxInline=config.e;byte[] bytes=payload.b;boolean inline=bytes.length<=maxInline;ContentValues eventValues=new ContentValues();eventValues.put("context_id",Long.valueOf(contextId));eventValues.put("transport_name",s);eventValues.put("timestamp_ms",Long.valueOf(eventData.d));eventValues.put("uptime_ms",Long.valueOf(eventData.e));eventValues.put("payload_encoding",payload.a.a);eventValues.put("code",eventData.b);eventValues.put("num_attempts",Integer.valueOf(0));eventValues.put("inline",Boolean.valueOf(inline));eventValues.put("payload",inline?bytes:new byte[0]);long eventId=db.insert("events",null,eventValues);
// For 2500 bytes and maxInline 1000 this writes three chunks of 1000, 1000 and 500 bytes, with
// sequence_num 1 to 3. Readers rebuild the payload in that order.
if(!inline){int chunkCount=(int)Math.ceil((double)bytes.length/maxInline);for(int i=1;i<=chunkCount;i++){byte[] chunk=Arrays.copyOfRange(bytes,(i-1)*maxInline,Math.min(i*maxInline,bytes.length));ContentValues chunkValues=new ContentValues();chunkValues.put("event_id",Long.valueOf(eventId));chunkValues.put("sequence_num",Integer.valueOf(i));chunkValues.put("bytes",chunk);db.insert("event_payloads",null,chunkValues);}}
for(Iterator iterator=Collections.unmodifiableMap(eventData.f).entrySet().iterator();iterator.hasNext();){Map.Entry entry=(Map.Entry)iterator.next();ContentValues metadataValues=new ContentValues();metadataValues.put("event_id",Long.valueOf(eventId));metadataValues.put("name",(String)entry.getKey());metadataValues.put("value",(String)entry.getValue());db.insert("event_metadata",null,metadataValues);}
return eventId;}
// Columns are expected in this order: id, transport name, timestamp, uptime, encoding, payload,
// code, inline. Chunked payloads are joined in sequence_num order. A null encoding falls back to
// Q.i_2.p, and a null transport name throws.
case 8:{Cursor cursor=(Cursor)input;ArrayList events=(ArrayList)first;J.i_2 eventContext=(J.i_2)second;while(cursor.moveToNext()){long eventId=cursor.getLong(0);boolean inline=cursor.getInt(7)!=0;B2.g_2 metadataBuilder=new B2.g_2(1);metadataBuilder.g=new HashMap();String transportName=cursor.getString(1);if(transportName==null){throw new NullPointerException("Null transportName");}metadataBuilder.b=transportName;metadataBuilder.e=cursor.getLong(2);metadataBuilder.f_3=cursor.getLong(3);if(inline){String encodingName=cursor.getString(4);G.b encoding=encodingName==null?Q.i_2.p:new G.b(encodingName);byte[] blob=cursor.getBlob(5);metadataBuilder.d=new J.m_2(encoding,blob);}else{String encodingName=cursor.getString(4);G.b encoding=encodingName==null?Q.i_2.p:new G.b(encodingName);Cursor payloadCursor=eventStore.a().query("event_payloads",new String[]{"bytes"},"event_id = ?",new String[]{String.valueOf(eventId)},null,null,"sequence_num");byte[] payloadBytes;try{ArrayList chunks=new ArrayList();int total=0;while(payloadCursor.moveToNext()){byte[] chunk=payloadCursor.getBlob(0);chunks.add(chunk);total+=chunk.length;}payloadBytes=new byte[total];int offset=0;for(int i=0;i<chunks.size();i++){byte[] chunk=(byte[])chunks.get(i);System.arraycopy(chunk,0,payloadBytes,offset,chunk.length);offset+=chunk.length;}}finally{payloadCursor.close();}metadataBuilder.d=new J.m_2(encoding,payloadBytes);}if(!cursor.isNull(6)){metadataBuilder.c=Integer.valueOf(cursor.getInt(6));}J.h_2 event=metadataBuilder.b();events.add(new Q.b(eventId,eventContext,event));}return null;}
// Codes 1 to 6 map to drop reasons. Code 0 and unknown codes become REASON_UNKNOWN, and unknown
// ones are also logged. Rows are grouped per source in cursor order.
default:{Cursor cursor=(Cursor)input;HashMap bySource=(HashMap)first;MetricsBuilder metrics=(MetricsBuilder)second;while(cursor.moveToNext()){String source=cursor.getString(0);M.c reason=M.c.REASON_UNKNOWN;int code=cursor.getInt(1);if(code!=0){if(code==1){reason=M.c.MESSAGE_TOO_OLD;}else if(code==2){reason=cacheFull;}else if(code==3){reason=M.c.PAYLOAD_TOO_BIG;}else if(code==4){reason=M.c.MAX_RETRIES_REACHED;}else if(code==5){reason=M.c.INVALID_PAYLOD;}else if(code==6){reason=M.c.SERVER_ERROR;}else{g0.a_2.d("SQLiteEventStore","%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN",code);}}long count=cursor.getLong(2);if(!bySource.containsKey(source)){bySource.put(source,new ArrayList());}((List) bySource.get(source)).add(new M.d_2(count,reason));}
// Source order follows HashMap iteration and is not stable. The time window runs from the stored
// last_metrics_upload_ms to now, and the query assumes global_log_event_state holds a row. Storage
// is measured the same way as the size cap in kind 7.
for (Map.Entry entry : (Set<Map.Entry>)bySource.entrySet()){String key=(String)entry.getKey();List list=Collections.unmodifiableList((List)entry.getValue());M.e_2 sourceMetrics = new M.e_2(key,list);((ArrayList)metrics.logSources).add(sourceMetrics);}long currentTimeMillis=eventStore.l.c();SQLiteDatabase db=eventStore.a();db.beginTransaction();M.g_2 window;try{Cursor stateCursor=db.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1",new String[0]);try{stateCursor.moveToNext();long lastUpload=stateCursor.getLong(0);window=new M.g_2(lastUpload,currentTimeMillis);}finally{stateCursor.close();}db.setTransactionSuccessful();}finally{db.endTransaction();}metrics.timeWindow=window;long bytesUsed=eventStore.a().compileStatement("PRAGMA page_count").simpleQueryForLong()*eventStore.a().compileStatement("PRAGMA page_size").simpleQueryForLong();metrics.storage=new M.b(new M.f_2(bytesUsed,Q.a_2.f.a));metrics.appNamespace=(String)eventStore.o.get();return new M.a_2((M.g_2)metrics.timeWindow,Collections.unmodifiableList((ArrayList)metrics.logSources),(M.b)metrics.storage,(String)metrics.appNamespace);}
}}
@Override public Object parse(ByteArrayInputStream stream) throws IOException,InvalidAlgorithmParameterException,InvalidKeyException,KeyStoreException,NoSuchAlgorithmException,NoSuchProviderException,UnrecoverableKeyException,CertificateException,BadPaddingException,IllegalBlockSizeException,NoSuchPaddingException,JSONException {
JobStore jobStore=(JobStore)target;
JSONObject meta=(JSONObject)first;
String name=(String)second;{
// Exactly meta.bytes bytes are read, and a short stream throws before anything is written. The
// plaintext buffer is zeroed in finally whether or not encryption and writing succeed.
int size=(int)meta.getLong("bytes");byte[] buffer=new byte[size];int off=0;try{int read;while ((off<size)&&((read=stream.read(buffer,off,size-off))!=-1)) {off+=read;}if (off!=size) {throw new IOException(L10n.translate("Document incomplet."));}((FileStore)jobStore.store).writeEncrypted(JobStore.queueFileName(name),((ApiClient)jobStore.crypto).encrypt(JobStore.queueFileName(name),buffer));}finally{Arrays.fill(buffer,(byte)0);}
return null;
}}
@Override public JSONObject get() throws IOException,InvalidAlgorithmParameterException,InvalidKeyException,KeyStoreException,NoSuchAlgorithmException,NoSuchProviderException,UnrecoverableKeyException,CertificateException,InvalidKeySpecException,BadPaddingException,IllegalBlockSizeException,NoSuchPaddingException,JSONException {
switch(kind) {
case 1:{MainActivity activity=(MainActivity)target;
JSONObject ack=(JSONObject)first;
JSONObject s=(JSONObject)second;
// The acknowledgement is checked against the current session before aliases are hidden and UI
// state is built.
JobStore.verifyConnection(ack,activity.prefs.getSessionInfo());PrinterUtils.hidePrinterAliases(activity.prefs,s);return activity.buildUiState();}
case 2:{MainActivity activity=(MainActivity)target;
String pairingCode=(String)second;
PrefsStore prefs;
String rawCode=(String)first;
// A null pairingCode means manual pairing from rawCode. This is refused while another pairing is
// pending, or when an account id remains without a token.
FileStore fileStore=new FileStore(prefs=activity.prefs);if (pairingCode==null) {String name="Android • "+Build.MODEL;ConnectionReceiver receiver=new ConnectionReceiver(activity,0);JSONObject s=prefs.getSessionInfo();if (fileStore.getPendingPairing()!=null) {throw new IOException(L10n.translate("O asociere este deja în curs. Finalizeaz-o sau închide-o înainte de alta."));}if(!s.optString("account_id").isEmpty()&&s.optString("token").isEmpty()){throw new IOException(L10n.translate("Identitatea este păstrată. Recuperează sesiunea înainte de o nouă asociere."));}ApiClient api=new ApiClient(s.getString("origin"),s.getString("token"));JSONObject request=new JSONObject();byte[] hash=MessageDigest.getInstance("SHA-256").digest("qri-manual-v1:".concat(PairingCodes.normalizeCode(rawCode)).getBytes(StandardCharsets.US_ASCII));StringBuilder hex=new StringBuilder();for(byte b:hash)hex.append(String.format(Locale.ROOT,"%02x",b&255));String ticket=api.postJson("/v2/private/pairing/manual/lookup",request.put("lookup_hash",hex.toString())).getString("ticket");if(ticket==null||ticket.length()>10000)throw new IOException("manual_ticket_size");JSONObject body=new JSONObject(ticket);if(body.length()!=4||body.getInt("v")!=1)throw new IOException("manual_ticket_shape");byte[] salt=PairingCodes.decodeUrlTicket(body.getString("salt"),16),iv=PairingCodes.decodeUrlTicket(body.getString("iv"),12),encrypted=PairingCodes.decodeUrlTicket(body.getString("ciphertext"),-1);if(encrypted.length<80||encrypted.length>2064)throw new IOException("manual_ticket_size");PBEKeySpec kdf=new PBEKeySpec(PairingCodes.normalizeCode(rawCode).toCharArray(),salt,210000,256);String token;byte[] encoded=null;try{encoded=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(kdf).getEncoded();Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(encoded,"AES"),new GCMParameterSpec(128,iv));cipher.updateAAD("QRI-MANUAL-PAIR-V1".getBytes(StandardCharsets.US_ASCII));token=new String(cipher.doFinal(encrypted),StandardCharsets.UTF_8);}finally{kdf.clearPassword();if(encoded!=null)Arrays.fill(encoded,(byte)0);}if(!s.toString().equals(prefs.getSessionInfo().toString()))throw new IOException(L10n.translate("Sesiunea s-a schimbat. Încearcă din nou."));fileStore.pairFromQr(token,name,receiver);}else fileStore.pairFromQr(pairingCode,"Android • "+Build.MODEL,new ConnectionReceiver(activity,0));return new JSONObject();}
// Reconcile runs, and the queue service starts, only with an active entitlement. Share state is
// read and written under ApiClient.LOCK. job_status is rewritten only when the queued job appears
// in the fetched jobs with a different status. _ui_key is computed last so it covers devices, jobs
// and local_queue.
default:{MainActivity activity=(MainActivity)target;JSONObject account=(JSONObject)first;ApiClient api = (ApiClient)second;Entitlement entitlement=OwnerUtils.refreshPlan(activity.prefs,api,Build.MODEL);if(entitlement.isActive()&&KeyVerifier.getInstance(activity).reconcile(account,entitlement)>0){PrivateQueueService.start(activity);}JSONObject result=new JSONObject();JSONObject inventory=api.getJson("/v1/devices");result.put("devices",inventory.getJSONArray("devices"));JSONObject defaultPrinter=api.getJson("/v1/printers/default");LocalPrinterCatalog.saveSnapshot(activity.prefs,new JSONObject().put("origin",(String)api.storage).put("token",(String)api.source).put("account_id",account.optString("account_id")),defaultPrinter,System.currentTimeMillis());result.put("jobs",api.getJson("/v1/jobs").getJSONArray("jobs"));ApiClient printStore=activity.createPrintStore();JSONArray jobs=result.getJSONArray("jobs");Object lock=ApiClient.LOCK;synchronized (lock) {JSONObject shareState=printStore.loadShareState();if("queued".equals(shareState.optString("phase"))&&shareState.has("job_id")){int i=0;while (true){if (!(i<jobs.length())) {break;}JSONObject job=jobs.getJSONObject(i);if(shareState.getString("job_id").equals(job.optString("id"))){String status=job.optString("status");if(!status.equals(shareState.optString("job_status"))){shareState.put("job_status",status);((PrefsStore)printStore.storage).putSecret("direct_share",shareState.toString());}break;}i++;}}}result.put("local_queue",activity.buildUiState());result.put("_ui_key",JsonCanonicalizer.toCanonicalString(result));return result;}
}
}
@Override public void onResult(JSONObject result) {
MainActivity activity=(MainActivity)target;{
JSONObject s=(JSONObject)first;
// If the session changed since the request, the result is dropped with a message. A pdf result
// must be an https URL, or IllegalArgumentException is thrown. Any other result opens the shared
// page with id as text.
String id=(String)second;{if(!s.toString().equals(activity.prefs.getSessionInfo().toString())){activity.setStatusMessage(L10n.translate("Sesiunea s-a schimbat. Încearcă din nou."),true);return;}if(result.optBoolean("pdf")){if(!PairingCodes.isHttpsUrl(id)){throw new IllegalArgumentException();}activity.openPrinterList("share",Collections.singletonList(new PrintDocument(Uri.parse(id),"application/pdf",id)));}else activity.startActivity(new Intent(activity,SharedPageActivity.class).putExtra("android.intent.extra.TEXT",id));}
}}
@Override public void run() throws IOException {
PrintStudioActivity activity=(PrintStudioActivity)target;
Bitmap[] bmp=(Bitmap[])first;
// The page is handed back through bmp[0], so the caller reads it from the array after run.
DocumentEntry entry=(DocumentEntry)second;{bmp[0]=PdfSheetBuilder.renderPage(activity,entry,1200);}
}
}
