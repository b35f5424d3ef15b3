/*
 * Dispatches messages to the recognizer by their what code, on the handler's own thread. Code 11
 * carries a RecognizeResult: it first refreshes the sender's activity time, then stores or handles
 * the result while locked on the recognizer. The other codes stop recognition, change the voice
 * view state or show progress. Code 15 shows a toast and closes the voice controller.
 */
package com.baidu.input.multimedia.voicerecognize;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class RecognizeHandler extends Handler {

  RecognizeHandler(BaiduVoiceRecognizer paramBaiduVoiceRecognizer)
  {
	  this.recognizer = paramBaiduVoiceRecognizer;
  }

  @Override
  public void handleMessage(Message paramMessage)
  {
    switch (paramMessage.what)
    {
    case 11:
      // The sender may be null, and then no activity time is recorded.
      if (this.recognizer.sender != null) {
        this.recognizer.sender.setLastActivityTime(System.currentTimeMillis());
      }
      RecognizeResult result = (RecognizeResult)paramMessage.obj;
      // Locking the recognizer keeps this result step from interleaving with any other code that
      // synchronizes on the same recognizer.
      synchronized (this.recognizer) {
        // An index of -1 sends the result to storeSegment, and every other index sends it to
        // handleResult.
        if (result.index == -1)
          this.recognizer.storeSegment(result);
        else
        	recognizer.handleResult(result);
      }
      break;
    	
    case 3:
      // The byte cast keeps only the low 8 bits, so an arg1 of 257 also counts as 1.
      // refreshMissing runs only when the view state is neither 5 nor 0.
      if ((byte)paramMessage.arg1 == 1 && this.recognizer.voiceView.getState() != 5
          && this.recognizer.voiceView.getState() != 0)
        this.recognizer.refreshMissing();
      break;

    case 8:
      this.recognizer.stopRecognize();
      this.recognizer.voiceView.setState((byte)0, paramMessage.arg1);
      break;

    case 9:
      this.recognizer.stopRecognize();
      break;
    case 14:
      if (this.recognizer.voiceView.getState() != 0)
    	  recognizer.voiceView.setState((byte)3, paramMessage.arg1);
      break;
    case 2:
    case 1:
      break;
    case 13:
      recognizer.voiceView.setState((byte)2, 2131165260);
      break;
    case 5:
      // arg1 values 3, 4 and 5 become view codes -13, -14 and -15. Any other value leaves the
      // state unchanged.
      if (paramMessage.arg1 == 3)
    	  recognizer.voiceView.setState((byte)0, -13);
      else if (paramMessage.arg1 == 4)
    	  recognizer.voiceView.setState((byte)0, -14);
      else if (paramMessage.arg1 == 5)
    	  recognizer.voiceView.setState((byte)0, -15);
      // This reads the view state after the branch above, so progress is shown only if the state
      // is now nonzero.
      if (this.recognizer.voiceView.getState() != 0)
      {
    	  recognizer.voiceView.setState((byte)4, 2131165262);
    	  recognizer.showProgress();
      }
      break;
    case 4:
    	break;
    case 15:
    	  Toast.makeText(BaiduVoiceRecognizer.appContext, BaiduVoiceRecognizer.appContext.getResources().getString(2131165270), Toast.LENGTH_SHORT).show();
    	  recognizer.imeContext.voiceController.closeAndRestore(false);
    	  break;
    default:
      super.handleMessage(paramMessage);
      break;
    }
  }

  final BaiduVoiceRecognizer recognizer;
}
