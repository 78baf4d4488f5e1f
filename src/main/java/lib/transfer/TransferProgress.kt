/*
 * Holds a transfer's state, starting at QUEUED, and four RxJava processors that publish its start,
 * its progress as pairs of numbers, its errors and its completion to whoever is subscribed.
 */
package lib.transfer

import io.reactivex.processors.PublishProcessor

class TransferProgress {
   private var state = TransferStates.QUEUED
   var onStart = PublishProcessor.create<Unit>()
      private set
   var onProgress = PublishProcessor.create<Pair<Long, Long>>()
      private set
   var onError = PublishProcessor.create<Exception>()
      private set
   var onComplete = PublishProcessor.create<Unit>()
      private set
}
