/*
 * An IOException that carries an integer code and a localized message chosen from that code. The
 * message is looked up once, in the constructor.
 */
package app.printing;

import java.io.IOException;

import app.prefs.EnumOrdinals;
import ro.solvador.print.L10n;

public final class PdfImportException extends IOException {
	public final int code;

	public PdfImportException(int code) {
		super(messageFor(code));
		this.code = code;
	}

	private static String messageFor(final int code) {
		// The switch is on the value EnumOrdinals.ordinal returns for the code, and only results 0
		// to 8 have messages. Any other result throws AssertionError, so constructing the
		// exception with such a code fails.
		switch (EnumOrdinals.ordinal(code)) {
			case 0: return L10n.translate("Nu avem acces la fișier. Deschide-l în aplicația sursă și distribuie-l din nou sau alege-l din Fișiere.");
			case 1: return L10n.translate("Fișierul nu a putut fi citit complet din aplicația sursă. Verifică dacă este disponibil local și încearcă din nou.");
			case 2: return L10n.translate("PDF-ul cere o parolă sau folosește o protecție nesuportată de Android. Folosește o copie PDF pe care ai permisiunea să o imprimi, fără parolă de deschidere.");
			case 3: return L10n.translate("Android nu poate interpreta acest PDF. Poate fi o incompatibilitate de format; încearcă să îl exporți din nou ca PDF din aplicația sursă.");
			case 4: return L10n.translate("Verificarea locală a PDF-ului nu este disponibilă momentan. Încearcă din nou; documentul nu a fost trimis.");
			case 5: return L10n.translate("PDF-ul depășește 20 MiB.");
			case 6: return L10n.translate("PDF-ul trebuie să aibă 1–200 pagini.");
			case 7: return L10n.translate("Fișierul nu are antetul PDF acceptat. Exportă-l ca PDF din aplicația sursă.");
			case 8: return L10n.translate("Import local anulat.");
			default: throw new AssertionError(L10n.translate("Unknown PDF import error"));
		}
	}
}
