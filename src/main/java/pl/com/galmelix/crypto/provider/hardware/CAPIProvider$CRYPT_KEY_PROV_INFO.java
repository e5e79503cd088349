/*
 * Maps the Windows key-provider-info structure for JNA, with strings read as UTF-16 through the
 * Unicode type mapper. The pointer constructor fills the fields from native memory at that
 * address. getProvParams then walks the cProvParam entries that rgProvParam points to.
 */
package pl.com.galmelix.crypto.provider.hardware;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.win32.W32APITypeMapper;

/**
 * JNA lays out the fields in this exact order, so it must match the native layout, or the fields
 * are read from the wrong offsets.
 */
@Structure.FieldOrder({"pwszContainerName", "pwszProvName", "dwProvType", "dwFlags", "cProvParam", "rgProvParam", "dwKeySpec"})
public class CAPIProvider$CRYPT_KEY_PROV_INFO extends Structure {

        public String pwszContainerName;
        public String pwszProvName;
        public int dwProvType;
        public int dwFlags;
        public int cProvParam;
        public Pointer rgProvParam;
        public int dwKeySpec;

        public CAPIProvider$CRYPT_KEY_PROV_INFO() {
            super(W32APITypeMapper.UNICODE);
        }

        public CAPIProvider$CRYPT_KEY_PROV_INFO(Pointer pointer) {
            super(pointer, ALIGN_DEFAULT, W32APITypeMapper.UNICODE);
            read();
        }

        public WinCrypt.CRYPT_KEY_PROV_PARAM[] getProvParams() {
            // A count of zero gives an empty array, and rgProvParam is never dereferenced.
            WinCrypt.CRYPT_KEY_PROV_PARAM[] param = new WinCrypt.CRYPT_KEY_PROV_PARAM[this.cProvParam];
            for(int i =0; i < param.length; i++){
                    // Entry i starts i struct-sizes past rgProvParam, so entry 2 begins at 2 ×
                    // size bytes.
                    param[i] = newInstance(WinCrypt.CRYPT_KEY_PROV_PARAM.class,
                   this.rgProvParam.share((long) i * new WinCrypt.CRYPT_KEY_PROV_PARAM().size()));
                    param[i].read();
            }
            return param;
        }
}
