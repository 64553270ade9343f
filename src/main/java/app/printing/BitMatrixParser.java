package app.printing;

import android.content.SharedPreferences;

/**
 * The fields are shared by the constructors' different uses: QR Code bit matrix parsing,
 * a lazily loaded string preference and plain value holding.
 */
public final class BitMatrixParser {

  public Object parsedFormatInfo;
  public final Object bitMatrix;
  public Object parsedVersion;
  public boolean mirrored;

  public BitMatrixParser(g_2 parsedFormatInfo, Z.g_2 bitMatrix, X.d_2[] parsedVersion, boolean mirrored) {
    this.parsedFormatInfo = parsedFormatInfo;
    this.bitMatrix = bitMatrix;
    this.parsedVersion = parsedVersion;
    this.mirrored = mirrored;
  }

  public BitMatrixParser(o0.d0_2 owner, String key) {
    this.parsedFormatInfo = owner;
    a0.x_2.d(key);
    this.bitMatrix = key;
  }

  public BitMatrixParser(K1_2 source, S0 value) {
    parsedFormatInfo = new C1.f_2(4, this);
    this.bitMatrix = source;
    this.parsedVersion = value;
  }

  /**
   * @throws X0.e_2 if {@code bitMatrix} dimensions do not match any QR Code version
   */
  public BitMatrixParser(d1.b bitMatrix) {
    try {
      int dimension = bitMatrix.l;
      // A QR dimension is 21 plus a multiple of 4, so it must be at least 21 and equal to 1 mod 4.
      // For example, 25 passes and 23 is rejected.
      if (dimension < 21 || (dimension & 3) != 1) {
        throw X0.e_2.a();
      }
      this.bitMatrix = bitMatrix;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public int readBit(int i, int j, int bitIndex) {
    d1.b matrix = (d1.b) bitMatrix;
    // mirrored swaps the row and column.
    boolean val = mirrored ? matrix.b(j, i) : matrix.b(i, j);
    // Shifts the accumulator left and appends this module as the low bit, so the read order sets
    // the bit order.
    return val ? bitIndex << 1 | 1 : bitIndex << 1;
  }

  /**
   * <p>Reads format information from one of its two locations within the QR Code.</p>
   *
   * @return {@link v1.c} encapsulating the QR Code's format info
   * @throws X0.e_2 if both format information locations cannot be parsed as
   * the valid encoding of format information
   */
  public v1.c readFormatInfo() {
    try {
      if ((v1.c) parsedFormatInfo != null) {
        return (v1.c) parsedFormatInfo;
      }

      // Read top-left format info bits
      int formatInfoBits1 = 0;
      for (int i = 0; i < 6; i++) {
        formatInfoBits1 = readBit(i, 8, formatInfoBits1);
      }
      // .. and skip a bit in the timing pattern ...
      formatInfoBits1 = readBit(7, 8, formatInfoBits1);
      formatInfoBits1 = readBit(8, 8, formatInfoBits1);
      formatInfoBits1 = readBit(8, 7, formatInfoBits1);
      // .. and skip a bit in the timing pattern ...
      for (int j = 5; j >= 0; j--) {
        formatInfoBits1 = readBit(8, j, formatInfoBits1);
      }

      // Read the top-right/bottom-left pattern too
      int dimension = ((d1.b) bitMatrix).l;
      int formatInfoBits2 = 0;
      int jMin = dimension - 7;
      for (int j = dimension - 1; j >= jMin; j--) {
        formatInfoBits2 = readBit(8, j, formatInfoBits2);
      }
      for (int i = dimension - 8; i < dimension; i++) {
        formatInfoBits2 = readBit(i, 8, formatInfoBits2);
      }

      v1.c formatInfo = v1.c.a(formatInfoBits1, formatInfoBits2);
      if (formatInfo == null) {
        // Retry with both readings XOR-ed with the format info mask
        formatInfo = v1.c.a(formatInfoBits1 ^ 0x5412, formatInfoBits2 ^ 0x5412);
      }
      // A failed read stores null, so the next call reads again.
      parsedFormatInfo = formatInfo;
      if (formatInfo == null) {
        throw X0.e_2.a();
      }
      return formatInfo;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * <p>Reads version information from one of its two locations within the QR Code.</p>
   *
   * @return {@link v1.f_2} encapsulating the QR Code's version
   * @throws X0.e_2 if both version information locations cannot be parsed as
   * the valid encoding of version information
   */
  public v1.f_2 readVersion() {
    try {
      if ((v1.f_2) parsedVersion != null) {
        return (v1.f_2) parsedVersion;
      }

      int dimension = ((d1.b) bitMatrix).l;

      // Versions up to 6 carry no version bits and are derived from the size alone: 45 gives (45 -
      // 17) / 4 = 7.
      int provisionalVersion = (dimension - 17) / 4;
      if (provisionalVersion <= 6) {
        return v1.f_2.c(provisionalVersion);
      }

      // Read top-right version info: 3 wide by 6 tall
      int versionBits = 0;
      int ijMin = dimension - 11;
      for (int j = 5; j >= 0; j--) {
        for (int i = dimension - 9; i >= ijMin; i--) {
          versionBits = readBit(i, j, versionBits);
        }
      }

      v1.f_2 version = v1.f_2.b(versionBits);
      // A decoded version counts only if its size agrees with the matrix.
      if (version != null && version.a * 4 + 17 == dimension) {
        parsedVersion = version;
        return version;
      }

      // Hmm, failed. Try bottom left: 6 wide by 3 tall
      versionBits = 0;
      for (int i = 5; i >= 0; i--) {
        for (int j = dimension - 9; j >= ijMin; j--) {
          versionBits = readBit(i, j, versionBits);
        }
      }

      version = v1.f_2.b(versionBits);
      if (version == null || version.a * 4 + 17 != dimension) {
        throw X0.e_2.a();
      }
      parsedVersion = version;
      return version;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void unmaskMatrix() {
    // Format information must have been read first
    if ((v1.c) parsedFormatInfo == null) {
      // Without format info this returns silently and leaves the matrix untouched.
      return;
    }
    int dataMask = s.g_2.c(8)[((v1.c) parsedFormatInfo).b_2];
    d1.b matrix = (d1.b) bitMatrix;
    int dimension = matrix.l;
    // Flip every module covered by the data mask
    for (int i = 0; i < dimension; i++) {
      for (int j = 0; j < dimension; j++) {
        if (v1.b.a(dataMask, i, j)) {
          matrix.a(j, i);
        }
      }
    }
  }

  public String getCachedString() {
    // mirrored doubles as the loaded flag of the cached preference value
    if (!mirrored) {
      mirrored = true;
      o0.d0_2 owner = (o0.d0_2) parsedFormatInfo;
      String key = (String) bitMatrix;
      // A null preference value is cached too, so the store is read at most once until
      // setCachedString.
      parsedVersion = owner.k().getString(key, null);
    }
    return (String) parsedVersion;
  }

  public void setCachedString(String value) {
    SharedPreferences.Editor edit = ((o0.d0_2) parsedFormatInfo).k().edit();
    edit.putString((String) bitMatrix, value);
    edit.apply();
    parsedVersion = value;
  }

  /**
   * Rethrows any Throwable unchecked. The return type lets callers write "throw sneakyThrow(...)".
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
