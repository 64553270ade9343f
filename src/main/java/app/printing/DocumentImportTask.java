/*
 * Works in one of two modes, chosen by the constructor used. In queue mode, each picked document
 * is opened from a session label, a download or a content URI. It is then checked against the
 * identity captured when the task was built and enqueued in the JobStore. The success and failure
 * counts and the first error are then posted to the main thread as a QueueUpdateTask. In hand-over
 * mode, a single resolved URI is passed to importDocuments on a live activity whose scope still
 * matches. Both modes give permits back to the shared MainActivity.importPermits semaphore.
 */
package app.printing;

import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;
import ro.solvador.print.PrivateQueueService;

/**
 * Either queues the chosen documents locally and posts the result to the main
 * thread, or hands a single resolved document to the current activity.
 */
public final class DocumentImportTask implements Runnable {
        // 0: queue the documents; otherwise hand the resolved document over
        public final int kind;
        public final MainActivity activity;
        public final String scope;
        public final Exception resolveError;
        public final Uri uri;
        /**
         * Compared with SystemClock.elapsedRealtime, so it is milliseconds since boot, not a
         * wall-clock time.
         */
        public final long deadline;
        /**
         * Elements are PrintDocument; the entry at index i is paired with the sourceKeys entry at
         * the same index.
         */
        public final List documents;
        /**
         * Only account_id and origin are used; each document is rejected when the currently stored
         * identity differs from this snapshot in either field.
         */
        public final JSONObject identity;
        /**
         * Needs at least as many entries as documents, since each queued job takes the key at its
         * document's index.
         */
        public final List sourceKeys;
        public final JSONObject destination;
        public final JSONObject settings;
        /**
         * Null unless set by the caller; when present, it is remembered as the last printer after
         * the first successful enqueue.
         */
        public final JSONObject quickPrinter;

        /**
         * Queue mode (kind 0); scope, resolveError and uri stay null.
         */
        public DocumentImportTask( MainActivity activity, long deadline, List documents, JSONObject identity, List sourceKeys, JSONObject destination, JSONObject settings, JSONObject quickPrinter ) {
            this.kind = 0;
            this.activity = activity;
            this.deadline = deadline;
            this.documents = documents;
            this.identity = identity;
            this.sourceKeys = sourceKeys;
            this.destination = destination;
            this.settings = settings;
            this.quickPrinter = quickPrinter;
            this.scope = null;
            this.resolveError = null;
            this.uri = null;
        }

        /**
         * Hand-over mode (kind 1), carrying one resolved URI or the error that resolving it
         * produced; documents, sourceKeys and quickPrinter stay null.
         */
        public DocumentImportTask( MainActivity activity, String scope, Exception resolveError, Uri uri, JSONObject identity, JSONObject destination, JSONObject settings, long deadline ) {
            this.kind = 1;
            this.activity = activity;
            this.scope = scope;
            this.resolveError = resolveError;
            this.uri = uri;
            this.identity = identity;
            this.destination = destination;
            this.settings = settings;
            this.deadline = deadline;
            this.documents = null;
            this.sourceKeys = null;
            this.quickPrinter = null;
        }

        @Override
        public void run() {
            // Every path through run releases permits, except the one that hands the document to
            // importDocuments.
            Semaphore importPhase5 = MainActivity.importPermits;
            if( kind != 0 ) {
                // If this activity is finishing or destroyed, the latest registered instance is
                // used instead, which may be null or a newer activity.
                MainActivity target = activity.isFinishing() || activity.isDestroyed()
                    ? ( MainActivity )MainActivity.latestInstance.get()
                    : activity;
                // The hand-over goes ahead only when the target is alive and still shows the same
                // scope; otherwise the single permit is released and the document is dropped.
                if( target != null && !target.isFinishing() && !target.isDestroyed() && scope.equals( target.currentScope() ) ) {
                    if( resolveError != null ) {
                        importPhase5.release();
                        target.showNotice( L10n.translate( "Nu pot păstra destinația documentului. Alege imprimanta și folosește Printează un document." ), true );
                    }
                    else {
                        // The document is passed as a one-item list with a fresh random source
                        // key, and no permit is released on this path.
                        target.importDocuments( Collections.singletonList( new PrintDocument( uri, "", null ) ),
                            Collections.singletonList( UUID.randomUUID().toString() ), identity, destination, settings, null, deadline );
                    }
                }
                else {
                    importPhase5.release();
                }
                return;
            }
            int successCount = 0;
            int failures = 0;
            String firstError = "";
            JSONObject queueState;
            try {
                // An expired deadline fails the whole batch before any document is opened, and the
                // outer catch then counts every document as failed, for example 3 failures for 3
                // documents.
                if( SystemClock.elapsedRealtime() > this.deadline ) {
                    throw new IOException( L10n.translate( "Importul a expirat. Alege documentele din nou." ) );
                }
                for( int index = 0; index < this.documents.size(); index++ ) {
                    PrintDocument entry = ( PrintDocument )this.documents.get( index );
                    try {
                        SecretKeyHolder opened;
                        // The source is chosen by label first, then url, then uri.
                        if( entry.label != null ) {
                            opened = SessionRegistry.take( entry.label );
                        }
                        else if( entry.url != null ) {
                            opened = PdfDownloader.downloadDocument( this.activity, entry.url );
                        }
                        else {
                            opened = SizeLimiter.open( this.activity, entry.uri, entry.mimeType );
                        }
                        // try-with-resources closes the opened key material after each document,
                        // including when the identity check or the enqueue throws.
                        try( SecretKeyHolder keyMaterial = opened ) {
                            JSONObject currentIdentity = this.activity.prefs.getIdentity();
                            // The identity is re-read for every document, so a change of account
                            // or origin partway through the batch fails each remaining document
                            // instead of queueing it under the new identity.
                            if( !currentIdentity.optString( "account_id" ).equals( this.identity.optString( "account_id" ) ) || !currentIdentity.optString( "origin" ).equals( this.identity.optString( "origin" ) ) ) {
                                throw new IOException( L10n.translate( "Identitatea s-a schimbat; alege documentul din nou." ) );
                            }
                            JobStore store = KeyVerifier.jobStore( this.activity );
                            // A printer on the local network has no computer: its entry carries the
                            // printer's LAN route, as the test page's does, so the send pass prints it there.
                            JSONObject route = LocalPrinterCatalog.findLocalRoute( this.activity.prefs, this.destination );
                            // A printer record is built only when a LAN route was found and the
                            // destination's device_id is local_network, and every other job gets
                            // null; a missing options object throws JSONException, which counts
                            // this document as failed.
                            store.enqueue( ( String )this.sourceKeys.get( index ), keyMaterial.key, keyMaterial.label, keyMaterial.pageCount, this.destination, this.settings,
                                route != null && "local_network".equals( this.destination.optString( "device_id" ) ) ? LocalPrinterCatalog.buildPrinterRecord( route, this.settings.getJSONObject( "options" ) ) : null );
                            successCount += 1;
                            // Only the first successful document saves the quick-print printer and
                            // color, so a batch writes them at most once.
                            if( successCount == 1 && this.quickPrinter != null ) {
                                try {
                                    JobStore.saveLastPrinter( this.activity.prefs, this.identity, this.quickPrinter );
                                    Checks.saveQuickPrintColor( this.activity.prefs, this.settings.getJSONObject( "options" ).getString( "color" ), this.identity, this.quickPrinter );
                                }
                                catch( Exception ignored ) {
                                    //  Remembering the quick-print printer must not fail the queued job.
                                }
                            }
                            try {
                                PrivateQueueService.acquireWake( this.activity );
                            }
                            catch( Exception ignored ) {
                                //  Failing to wake the queue service does not fail the import.
                            }
                        }
                    }
                    catch( Exception error ) {
                        // A per-document failure is counted and the loop moves on; only the first
                        // message is kept, with a translated default when the exception carries
                        // none.
                        failures++;
                        if( firstError.isEmpty() ) {
                            firstError = error.getMessage() == null ? L10n.translate( "Fișierul nu poate fi pregătit pentru printare." ) : error.getMessage();
                        }
                    }
                }
                // buildUiState runs inside the try, so if it throws, the outer catch recomputes
                // failures and queueState is null.
                queueState = this.activity.buildUiState();
            }
            catch( Exception error ) {
                // Documents not yet queued count as failed, with at least one failure; for 5
                // documents of which 2 were queued, failures becomes 3, replacing the per-document
                // count.
                failures = Math.max( 1, this.documents.size() - successCount );
                if( firstError.isEmpty() ) {
                    firstError = error.getMessage() == null ? L10n.translate( "Importul local nu s-a încheiat." ) : error.getMessage();
                }
                queueState = null;
            }
            finally {
                // Releases one permit per document in every outcome, for example 4 for a batch of
                // 4, whether they were queued or failed.
                importPhase5.release( this.documents.size() );
            }
            // Posted only after the permits are released; the result task receives a null
            // queueState when the batch aborted.
            this.activity.mainHandler.post( new QueueUpdateTask( this.activity, this.identity, queueState, successCount, failures, firstError, this.destination, this.quickPrinter, this.settings ) );
        }
    }
