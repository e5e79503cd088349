/*
 * Queues attached documents and exports them in batches. processQueue appends the given items to
 * pendingItems and, while AdapterState is active, uses the processing flag to stop a second run
 * from starting. It then loops: collectPending reads each item whose status is NONE, parses it,
 * loads its contents through readItemData and adds them to a DocumentBatch; the batch is then
 * exported and its status is set from toErrorStatus. The loop stops on an empty batch, on a failed
 * export or when pendingRetry is set.
 */
package pl.com.galmelix.crypto.library.adapters;

import java.net.URI;
import java.util.ArrayList;

import pl.com.galmelix.crypto.library.interfaces.IAdapterActionListener;
import pl.com.galmelix.crypto.library.properties.QueueProperties;
import pl.com.galmelix.crypto.library.queue.AttachedDocument;
import pl.com.galmelix.crypto.library.queue.DocumentBatch;
import pl.com.galmelix.crypto.library.queue.ItemData;
import pl.com.galmelix.crypto.library.queue.ItemStatus;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.localstore.LocalStore;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.TransportException;
import pl.com.galmelix.xml.XMLDecoder;

public class DocumentQueueAdapter extends BaseAdapter {

   private SigningAdapter signingAdapter = null;

   private LocalStore localStore;

   private ArrayList<AttachedDocument> pendingItems = null;
   private QueueProperties properties;

   private boolean processing = false;
   private boolean pendingRetry = false;

   private static final String[] stringTable;

   private static int maxItemCount;
   private static String fallbackValue;

   public DocumentQueueAdapter(PasswordContainer passwordContainer,
         LocalStore localStore) {
      this.passwordContainer = passwordContainer;
      this.localStore = localStore;
      pendingItems = new ArrayList<>();
   }

   public void setProperties(QueueProperties properties) {
      this.properties = properties;
   }

   public void setLocalStore(LocalStore localStore) {
      this.localStore = localStore;
   }

   public int pendingCount() {
      return pendingItems.size();
   }

   public void processQueue(ArrayList<AttachedDocument> items) {
      // Items are appended before the reentry check, so a call made during a run still has its
      // items picked up, because collectPending rereads pendingItems on each pass.
      pendingItems.addAll(items);
      boolean inactive = AdapterState.isInactive();
      // When inactive, no flag is set and the while condition is false, so collectPending runs
      // once and nothing is exported.
      if (!inactive) {
         if (processing) {
            return;
         }
         processing = true;
      }
      try {
         DocumentBatch queue = collectPending();
         while (queue.size() > 0 && !inactive) {
            // Clears both flags and returns, leaving the rest of the pending items queued for a
            // later call.
            if (pendingRetry) {
               pendingRetry = false;
               processing = false;
               return;
            }
            // PROCESSED is provisional: a throwing export replaces it with EXPORT_ERROR, and
            // otherwise the result of toErrorStatus replaces it.
            queue.setStatus(ItemStatus.PROCESSED);
            byte[] response = null;
            try {
               response = queue.export();
            } catch (Throwable e) {
               queue.setStatus(ItemStatus.EXPORT_ERROR);
               break;
            }
            ItemStatus error = null;

            try {
               error = toErrorStatus(response);
               queue.setStatus(error);
            } catch (Throwable e) {
               // If the setStatus call fails after the status was computed, the computed status is
               // tried once more; if the computation itself threw, EXPORT_ERROR is used.
               if (error != null) {
                  queue.setStatus(error);
               } else {
                  queue.setStatus(ItemStatus.EXPORT_ERROR);
               }
            }
            queue = collectPending();
         }
      } catch (Throwable e) {
         // Clears the flag before rethrowing, so an exception does not lock out later calls to
         // processQueue.
         processing = false;
         throw e;
      }
      processing = false;
   }

   public void registerActionListener(IAdapterActionListener actionListener) {
      setActionListener(actionListener);
   }

   private DocumentBatch collectPending() {
      boolean inactive = AdapterState.isInactive();
      // The batch size limit comes from maxItemCount, which the static block sets.
      DocumentBatch queue = new DocumentBatch(maxItemCount);
      boolean finished = false;

      for (AttachedDocument item : pendingItems) {
         if (inactive || item.getStatus() == ItemStatus.NONE) {
            try {
               byte[] data = DataReader.readData(item.getDocumentUri());
               // Decodes the bytes with the charset name in stringTable[1]; an unsupported name
               // throws and falls into the catch below.
               String path = new String(data, stringTable[1]);

               // The parse result is discarded; a parse exception marks the item as failed and
               // skips it.
               new XMLDecoder().parse(path);
               ItemData itemData = readItemData(item);
               finished = queue.add(itemData);
               // While active, the result of add is inverted: true (accepted) keeps scanning, and
               // false makes finished true so the batch is returned at once.
               if (!inactive) {
                  finished = !finished;
               }

            } catch (Exception e) {
               // Keeps the exception message on the status; later passes take only items whose
               // status equals NONE, and only while active.
               item.setStatus(ItemStatus.EXPORT_ERROR.withMessage(e.getMessage()));
            }
            if (finished) {
               return queue;
            }
         }
         // When inactive, only the first pending item is examined.
         if (inactive) {
            break;
         }
      }

      return queue;
   }

   /**
    * A TransportException from any of the three reads reaches the catch in collectPending and
    * marks the item as failed.
    */
   private ItemData readItemData(AttachedDocument attachedDocument)
         throws TransportException {

      URI data = null;
      URI signature = null;
      URI timestamp = null;

      byte[] dataContent = DataReader.readData(attachedDocument.getDataUri());
      byte[] signatureContent = DataReader.readData(attachedDocument.getSignatureUri());
      // The third content is read from the document URI, the same one collectPending has already
      // read and parsed.
      byte[] timestampContent = DataReader.readData(attachedDocument.getDocumentUri());

      return new ItemData(attachedDocument, dataContent,
            signatureContent, timestampContent);

   }

   /**
    * A non-null export result maps to PROCESSED; null maps to EXPORT_ERROR with the message in
    * stringTable[2].
    */
   private ItemStatus toErrorStatus(byte[] data) {
      if (data != null) {
         return ItemStatus.PROCESSED;
      }
      return ItemStatus.EXPORT_ERROR.withMessage(stringTable[2]);
   }

   // Decodes the string table.
   static {
      String[] sTab = new String[3];
      int tableId = 0;
      String pk = "";
      int pkLen = pk.length();
      int segLen = 10;
      int i = -1;
      while (true) {
         if (pk.isEmpty()) {
             break;
         }
         // Because i is incremented before the slice, the first slice is [0, 10), and each later
         // slice starts one past the length character read at the end of the previous pass.
         char[] cArr = pk.substring(++i, i + segLen).toCharArray();
         int j = 0;
         do {
            int key;
            // The key cycles through seven constants by position; for example, position 8 gives 8
            // % 7 = 1 and key 56, and the character is XORed with 101 ^ 56.
            switch (j % 7) {
               case 0:
                  key = 91;
                  break;
               case 1:
                  key = 56;
                  break;
               case 2:
                  key = 101;
                  break;
               case 3:
                  key = 25;
                  break;
               case 4:
                  key = 112;
                  break;
               case 5:
                  key = 63;
                  break;
               default:
                  key = 75;
                  break;
            }
            cArr[j] = (char) (cArr[j] ^ (101 ^ key));
            j++;
         } while (j < cArr.length);
         // Entries are interned and filled in order, so at most three slices fit the table.
         sTab[tableId++] = new String(cArr).intern();
         if ((i += segLen) >= pkLen) {
            break;
         }
         // The character just after a slice gives the length of the next slice.
         segLen = pk.charAt(i);
      }
      stringTable = sTab;
      maxItemCount = 0x7a120;
      fallbackValue = stringTable[0];
   }
}
