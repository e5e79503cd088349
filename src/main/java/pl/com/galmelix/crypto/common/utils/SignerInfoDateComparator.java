/*
 * Orders JSS PKCS#7 SignerInfo objects by the date ASN1Utils.getDate extracts, earliest first.
 * Unless CryptoException reports inactive, a null signer or a null date on either side makes the
 * pair compare equal.
 */
package pl.com.galmelix.crypto.common.utils;

import java.util.Comparator;
import java.util.Date;

import pl.com.galmelix.asn1.ASN1Utils;

final class SignerInfoDateComparator
        implements Comparator<org.mozilla.jss.pkcs7.SignerInfo>
{

    SignerInfoDateComparator()
    {
    }

    @Override
    public int compare(org.mozilla.jss.pkcs7.SignerInfo arg1,
                       org.mozilla.jss.pkcs7.SignerInfo arg2)
    {
        boolean classComparator = CryptoException.isInactive();
        org.mozilla.jss.pkcs7.SignerInfo j = arg1;
        if(!classComparator)
        {
            if(j == null)
            {
                return 0;
            }
            j = arg2;
        }
        if(!classComparator)
        {
            if(j == null)
            {
                return 0;
            }
            j = arg1;
        }
        // By this point j is arg1 again, so date2 belongs to the first signer and date1 to the
        // second.
        Date date2 = ASN1Utils.getDate(j);
        Date date1 = ASN1Utils.getDate(arg2);
        Date date3 = date2;
        if(!classComparator)
        {
            if(date3 == null)
            {
                return 0;
            }
            date3 = date1;
        }
        if(!classComparator)
        {
            if(date3 == null)
            {
                return 0;
            }
            date3 = date2;
        }
        // After the null checks, date3 holds date2 again, so the first signer's date is compared
        // against the second's.
        return date3.compareTo(date1);
    }
}
