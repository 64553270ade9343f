/*
 * Keeps a fixed set of fourteen lowercase hexadecimal strings for membership checks. The class is
 * abstract and has only this static field, so it is used through the class name and not through
 * instances.
 */
package app.printing;

import java.util.Arrays;
import java.util.HashSet;

public abstract class KnownHashes {
    /**
     * Filled once when the class loads. Lookups through contains need an exact match, case
     * included, and a repeated entry would simply collapse into one.
     */
    public static final HashSet hashes = new HashSet( Arrays.asList(new String[] {
            "6578e1257ff516d6c30489930968061f4954bbd9816880e2b191eae62165fd3c",
            "9e445fe37452a89adf0b492a76c81677f804d5d2b7a46d64cf3d036bc7611562",
            "1646eca335e5e0dfa02a36343703dce7139af472defa26678b11d7586e497a4c",
            "b43a75dd90559c530fb3a86d4b549a269d0f03ba8868dbc0d5e58b01e5257035",
            "e17eb6ca7c51ae8d588e9d293f4ec538e67894b44b9eb7935a129b57be58915e",
            "b954f69d0dedeb620c173a409b9c0ab993fb3b6b6d448e014ea4badddd2ccb40",
            "189f9ebdf453df33ba6e30bef0dddf4b49a1bfe63789abef2e1fea3f7efaaef6",
            "b0c240622797f9aa81882b513ae8ea69a3cacb6fdc7b056e3adf0a5b95198bcf",
            "2b3f9bb0a6c94e515a08ffad223686a71b74b5008e90cfcf848629ef799f8a8e",
            "12f5bf3a76043e81bf490eab52e2e013c17a53c6c598ca8ab8d5e7b446133c98",
            "96f397cca8a7a3806f45f07febc45fe9836266d6fef9895f031d6f2ff5f6cb6f",
            "81581f4acfac7c00685d722fb42a6013f0054c2d8428a5fa4573bb9fbda5f887",
            "4173153f159aadc4f96486bf8f6adfbb3af5d4dd5bf36c1dd43c889ebd7d6884",
            "4ac8355532f2de445f3389e4e6a5506d0977ea023f8eb391dfdca2a87fd9af5d"
    }));
}
