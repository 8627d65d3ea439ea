/*
 * Binds card items to list rows that each show a card's title, its decrypted number and up to two
 * time-based codes, the first with 4 digits and the second with 7, each with a countdown and a
 * progress bar. A row's own text views also hold its state: the decrypted key, the period length,
 * the seconds left, and either the last seen code or the marker "True". A timer posts refreshTask
 * once a second, and refreshTask reads those views back and passes them to the holder's update
 * methods. Each holder is registered once, when its row is inflated, so recycled rows keep being
 * refreshed after they are rebound to another item.
 */
package app.otp;

import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnotra.ghv_otp_v1.R;

import app.otp.crypto.HotpGenerator;
import app.otp.storage.model.CardItem;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;

import otp.crypto.DesCipher;

public class CardListAdapter extends ArrayAdapter<CardItem> {
    public LayoutInflater inflater;
    /**
     * Holders of inflated rows, shared by getView and refreshTask, which both lock on it. getView
     * adds a holder only when it inflates a new row, so the list follows inflated rows, not items.
     */
    public List<CardViewHolder> holders;
    public ClipboardManager clipboardManager;
    /**
     * Key used by DesCipher.decryptBase64 for each card number and token key in getView.
     */
    public String secretKey;
    public ClipData clipData;
    /**
     * Created on the thread that constructs the adapter, so posted refreshes run on that thread's
     * looper and not on the Timer thread.
     */
    public Handler handler = new Handler();
    // cancelled by the screen that shows the list when its view goes
    public final Timer timer = new Timer();

    /**
     * Runs once a second on the handler's thread. For each holder it parses the seconds left and
     * the period from the row's text views and passes them, with the stored key and stored code or
     * marker, to the update methods. A row whose countdown or duration text is not a number makes
     * the parse calls throw here.
     */
    public Runnable refreshTask = new Runnable() {

        @Override
        public void run() {

            synchronized (holders) {
                for (CardViewHolder holder : holders) {

                    // The fourth argument is whatever firstOtpView holds: the code stored at bind
                    // time, or "True" once the row has restarted for a new period.
                    holder.updateSecondOtp(Long.parseLong(holder.timeRemainingView2.getText().toString()), Integer.parseInt(holder.durationView2.getText().toString()), holder.otpKeyView2.getText().toString(),holder.firstOtpView2.getText().toString());
                    holder.updateFirstOtp(Long.parseLong(holder.timeRemainingView1.getText().toString()), Integer.parseInt(holder.durationView1.getText().toString()), holder.otpKeyView1.getText().toString(),holder.firstOtpView1.getText().toString());
                }
            }
        }

    };

    public CardListAdapter(Context context, List<CardItem> cardItems) {
        super(context, 0, cardItems);
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        secretKey = "CHANGEME";

        inflater = LayoutInflater.from(context);
        holders = new ArrayList<>();
        // The first run comes one second after construction and then one every second. Each run
        // only posts refreshTask to the handler.
        timer.schedule(new RefreshTask(this), 1000, 1000);
    }

    /**
     * Reuses the holder from convertView when there is one; otherwise it inflates card_item,
     * collects its views into a new holder and registers that holder. It then fills the row from
     * the item: title, decrypted card number, and for each non-null token key the code, the
     * countdown state and the progress animation. A null key hides that half of the row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardViewHolder holder;

        View view = convertView;
        if (view == null) {
            holder = new CardViewHolder();

            view = inflater.inflate(R.layout.card_item, parent, false);
            holder.passView1 = view.findViewById(R.id.txt_pass1);
            holder.passView2 = view.findViewById(R.id.txt_pass2);
            holder.timeRemainingView1 = view.findViewById(R.id.txt_time_remaining1);
            holder.timeRemainingView2 = view.findViewById(R.id.txt_time_remaining2);
            holder.otpKeyView1 = view.findViewById(R.id.txt_otp_key1);
            holder.otpKeyView2 = view.findViewById(R.id.txt_otp_key2);
            holder.cardNumberView = view.findViewById(R.id.txt_card_no);
            holder.cardTitleView = view.findViewById(R.id.txt_card_title);
            holder.durationView1 = view.findViewById(R.id.txt_otp_duration1);
            holder.durationView2 = view.findViewById(R.id.txt_otp_duration2);
            holder.progressBar1 = view.findViewById(R.id.progress_bar1);
            holder.progressBar2 = view.findViewById(R.id.progress_bar2);
            holder.firstOtpView1 = view.findViewById(R.id.txt_otp_first1);
            holder.firstOtpView2 = view.findViewById(R.id.txt_otp_first2);
            holder.copyButton1 = view.findViewById(R.id.button_copy1);
            holder.copyButton2 = view.findViewById(R.id.button_copy2);
            // The tag carries the holder, so a recycled view skips the findViewById lookups.
            view.setTag(holder);
            synchronized (holders) {
                holders.add(holder);
            }
        } else {
            holder = (CardViewHolder) view.getTag();
        }
        CardItem cardItem = getItem(position);

        //set click listener
        holder.copyButton1.setOnClickListener(new CopyFirstClickListener(holder));
        // Both listeners are replaced on every bind and read the pass view when clicked, so they
        // copy whatever code the row shows at that moment.
        holder.copyButton2.setOnClickListener(new CopySecondClickListener(holder));


        holder.cardTitleView.setText(cardItem.cardTitle);
        String cardNo = DesCipher.decryptBase64(this.secretKey, cardItem.cardNo);
        holder.cardNumberView.setText(cardNo);

        //set text and animate
        if (cardItem.tokenPassword1 != null) {

            // The decrypted key is kept in otpKeyView1 below, where refreshTask reads it back each
            // second.
            String otpKey = DesCipher.decryptBase64(this.secretKey, cardItem.tokenPassword1);
            // a recycled row may come from a card without this key: show what the layout shows
            holder.timeRemainingView1.setVisibility(View.VISIBLE);
            holder.passView1.setVisibility(View.VISIBLE);
            holder.progressBar1.setVisibility(View.VISIBLE);
            holder.copyButton1.setVisibility(View.VISIBLE);

            // Returns "elapsed,code", for example "10,0042" ten seconds into a period. The code
            // goes to the label, and the elapsed part positions the progress bar below.
            String otp = holder.generateOtp(1, cardItem.otpDuration1, otpKey);

            String[] otpParts = otp.split(",");
            String code = otpParts[1];
            holder.passView1.setText("رمز اول: " + code);
            // Starts the countdown at duration minus one. Because of the "False" marker, it also
            // stores the current code in firstOtpView1, so later ticks can tell when the period
            // changes.
            holder.updateFirstOtp(cardItem.otpDuration1, cardItem.otpDuration1, otpKey,"False");
            holder.otpKeyView1.setText(otpKey);

            holder.animator1 = ObjectAnimator.ofInt(holder.progressBar1, "progress", 0, 100);
            holder.animator1.setDuration(cardItem.otpDuration1 * 1000);
            int elapsedSeconds = Integer.parseInt(otpParts[0]);
            // Seeking before start makes the bar begin where the period stands. With duration 30
            // and elapsed 10 it starts at 10000 ms of 30000, a third of its run time, before the
            // decelerate curve is applied.
            holder.animator1.setCurrentPlayTime(elapsedSeconds * 1000);
            holder.animator1.setInterpolator(new DecelerateInterpolator());
            holder.animator1.start();
        } else {
            holder.timeRemainingView1.setVisibility(View.GONE);
            holder.passView1.setVisibility(View.GONE);
            holder.otpKeyView1.setVisibility(View.GONE);
            holder.progressBar1.setVisibility(View.GONE);
            holder.copyButton1.setVisibility(View.GONE);
        }

        // Repeats the steps above with the second key, period, views and animator, which gives a
        // 7-digit code.
        if (cardItem.tokenPassword2 != null) {

            String otpKey = DesCipher.decryptBase64(this.secretKey, cardItem.tokenPassword2);
            // a recycled row may come from a card without this key: show what the layout shows
            holder.timeRemainingView2.setVisibility(View.VISIBLE);
            holder.passView2.setVisibility(View.VISIBLE);
            holder.progressBar2.setVisibility(View.VISIBLE);
            holder.copyButton2.setVisibility(View.VISIBLE);

            String otp = holder.generateOtp(2, cardItem.otpDuration2, otpKey);

            String[] otpParts = otp.split(",");
            String code = otpParts[1];
            holder.passView2.setText("رمز دوم: " + code);
            holder.updateSecondOtp(cardItem.otpDuration2, cardItem.otpDuration2, otpKey,"False");
            holder.otpKeyView2.setText(otpKey);

            holder.animator2 = ObjectAnimator.ofInt(holder.progressBar2, "progress", 0, 100);
            holder.animator2.setDuration(cardItem.otpDuration2 * 1000);
            int elapsedSeconds = Integer.parseInt(otpParts[0]);
            holder.animator2.setCurrentPlayTime(elapsedSeconds * 1000);
            holder.animator2.setInterpolator(new DecelerateInterpolator());
            holder.animator2.start();
        } else {
            holder.timeRemainingView2.setVisibility(View.GONE);
            holder.passView2.setVisibility(View.GONE);
            holder.otpKeyView2.setVisibility(View.GONE);
            holder.progressBar2.setVisibility(View.GONE);
            holder.copyButton2.setVisibility(View.GONE);
        }


        // Written for both halves even without a key, because refreshTask parses both on each
        // tick. A duration of zero or less makes the update methods do nothing.
        holder.durationView1.setText(String.valueOf(cardItem.otpDuration1));
        holder.durationView2.setText(String.valueOf(cardItem.otpDuration2));

        return view;
    }


    /**
     * Per-row view references plus the code and countdown logic. adapter lets the copy listeners
     * reach the clipboard and context. Animators are replaced on each bind and restarted by the
     * update methods.
     */
    public class CardViewHolder {
        public final CardListAdapter adapter = CardListAdapter.this;

        public TextView passView1;
        public TextView passView2;
        public TextView firstOtpView1;
        public TextView firstOtpView2;

        public TextView cardTitleView;
        public TextView cardNumberView;

        public TextView otpKeyView1;
        public TextView otpKeyView2;

        public TextView timeRemainingView1;
        public TextView timeRemainingView2;

        public TextView durationView1;
        public TextView durationView2;
        public Button copyButton1;
        public Button copyButton2;
        public ObjectAnimator animator1;
        public ObjectAnimator animator2;
        public ProgressBar progressBar1;
        public ProgressBar progressBar2;



        /**
         * One tick of the first code's countdown. With time left, it counts down by one and
         * compares the current code with the one stored in firstOtpView1. If they differ, the row
         * is marked "True", the countdown resets to duration, the bar restarts and the new code is
         * shown. Trace: duration 30, stored "0042", 5 seconds left; if the code is still "0042" it
         * writes 4, and if it is now "1234" it writes 30. Once marked, only reaching zero restarts
         * the row, until getView binds it again.
         */
        public void updateFirstOtp(long timeSeconds, int duration, String otpKey, String firstOtp) {

            // A duration of zero or less leaves the row unchanged, which also keeps generateOtp
            // from dividing by zero.
            if (duration > 0) {

                long timeRemaining = 0;
                String thisOtp ="";
                String firstPassword = "";
                String newFirstOtp="";
                if (timeSeconds > 0) {

                    timeRemaining = timeSeconds - 1;
                    thisOtp = this.generateOtp(1, duration, otpKey);
                    String[] otps = thisOtp.split(",");
                    newFirstOtp = otps[1];


                    if("True".equals(firstOtp)){
                        // already restarted for the current code
                    }else if("False".equals(firstOtp)) {
                        // getView passes "False" to land here; the current code becomes the
                        // baseline for later ticks.
                        this.firstOtpView1.setText(newFirstOtp);

                    }
                    else{
                        if( !newFirstOtp.equals(firstOtp)){
                            this.firstOtpView1.setText("True");
                            timeRemaining = duration;
                            this.animator1.start();

                            firstPassword = this.generateOtp(1, duration, otpKey);
                            String[] firstOtps = firstPassword.split(",");
                            this.passView1.setText("رمز اول: " + firstOtps[1]);
                        }
                    }

                }
                else {
                    // The countdown reached zero on the previous tick, so the row restarts for the
                    // next period without comparing codes.
                    timeRemaining = duration;
                    this.animator1.start();
                    firstPassword = this.generateOtp(1, duration, otpKey);
                    String[] firstOtps = firstPassword.split(",");
                    this.passView1.setText("رمز اول: " + firstOtps[1]);
                }

                // Written on every path with a positive duration; this is the value the next tick
                // parses.
                this.timeRemainingView1.setText(String.valueOf(timeRemaining));
            }
        }

        /**
         * Same countdown and restart logic as updateFirstOtp, applied to the second code's views,
         * animator and 7-digit code.
         */
        public void updateSecondOtp(long timeSeconds, int duration, String otpKey, String firstOtp) {

            if (duration > 0) {

                long timeRemaining = 0;
                String thisOtp = "";
                String firstPassword = "";
                String newFirstOtp = "";
                if (timeSeconds > 0) {

                    timeRemaining = timeSeconds - 1;
                    thisOtp = this.generateOtp(2, duration, otpKey);
                    String[] otps = thisOtp.split(",");
                    newFirstOtp = otps[1];


                    if ("True".equals(firstOtp)) {
                        // already restarted for the current code
                    } else if ("False".equals(firstOtp)) {
                        this.firstOtpView2.setText(newFirstOtp);

                    } else {
                        if (!newFirstOtp.equals(firstOtp)) {
                            this.firstOtpView2.setText("True");
                            timeRemaining = duration;
                            this.animator2.start();

                            firstPassword = this.generateOtp(2, duration, otpKey);
                            String[] firstOtps = firstPassword.split(",");
                            this.passView2.setText("رمز دوم: " + firstOtps[1]);
                        }
                    }

                }
                else {
                    timeRemaining = duration;
                    this.animator2.start();
                    firstPassword = this.generateOtp(2, duration, otpKey);
                    String[] firstOtps = firstPassword.split(",");
                    this.passView2.setText("رمز دوم: " + firstOtps[1]);
                }


                this.timeRemainingView2.setText(String.valueOf(timeRemaining));
            }
        }



        /**
         * Builds one code from the wall clock in whole seconds. Trace: at 1000 s with duration 30,
         * elapsed is 10 and the counter is 33; a generated 42 with index 1 becomes "0042" and is
         * returned as "10,0042". If the generator throws, the stack trace is printed and the code
         * is all zeros at the chosen width.
         */
        public String generateOtp(int index, int duration, String otpKey) {

            // Index 1 gives 4 digits and any other index gives 7. The same width sets the zero
            // padding below.
            int otpKeyDigitCount = index == 1 ? 4 : 7;

            HotpGenerator otpGenerator = new HotpGenerator();
            Date now = new Date();

            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

            System.out.println(TimeZone.getTimeZone("UTC"));
            System.out.println(format.format(now));

            long currentTimeInSecs = System.currentTimeMillis();
            currentTimeInSecs = currentTimeInSecs / 1000;
            System.out.println(currentTimeInSecs);

            // seconds elapsed in the current period; the period index is the HOTP counter
            otpGenerator.elapsedSeconds = currentTimeInSecs % duration;


            currentTimeInSecs = currentTimeInSecs / duration;

            int otpCode = 0;
            try {
                otpCode = otpGenerator.generate(currentTimeInSecs, otpKeyDigitCount, otpKey);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (SignatureException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }

            // Zero-pads to the digit count, so 42 at width 7 becomes "0000042".
            String code = String.format("%0" + otpKeyDigitCount + "d", otpCode);

            // Callers split on "," and take element 0 as the elapsed seconds and element 1 as the
            // code.
            return otpGenerator.elapsedSeconds + "," + code;
        }
    }
}
