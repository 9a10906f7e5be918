/*
 * Turns a left swipe on a RecyclerView row into a strip of coloured action buttons drawn in the
 * space the row uncovers. While the finger moves, onChildDraw asks the subclass's
 * instantiateUnderlayButton for that position's buttons, caches them in buttonsBuffer and paints
 * them. onSwiped then adopts the cached list as the live buttons and records the row in swipedPos.
 * The touch listener sends touches on that row through gestureDetector to the button under the
 * finger. A touch above or below the row queues it in recoverQueue, and recoverSwipedItem then
 * asks the adapter to rebind it.
 */
package solvelix.com.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import solvelix.com.models.ContactsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public abstract class ItemTouchCallable extends ItemTouchHelper.SimpleCallback {

    private RecyclerView recyclerView;
    // Contextual information of adapter

    Context context;

    // List of buttons to be displayed when item is swiped
    private List<UnderlayButton> buttons;
    // GestureDetector to get gestures that will trigger the UnderlayButtons
    private GestureDetector gestureDetector;
    // Position of the item that is swiped
    private int swipedPos = -1;
    // Threshold of swipe
    private float swipeThreshold = 0.5f;
    // Mapping of adapter position to its buttons
    private Map<Integer, List<UnderlayButton>> buttonsBuffer;
    // Queue of item positions to be restored
    private Queue<Integer> recoverQueue;

    ColorDrawable background;
    /**
     * Width in pixels of each button, and also the unit that onChildDraw uses to scale the swipe
     * distance.
     */
    public static final int BUTTON_WIDTH = 160;

    ContactRecycleAdapter mAdapter;

    // GestureListener to handle state
    // of the UnderlayButton clicked
    private GestureDetector.SimpleOnGestureListener gestureListener
            = new GestureDetector.SimpleOnGestureListener() {

        // Taps arrive here only through gestureDetector, which the touch listener feeds solely for
        // touches on the open row. The first button whose last drawn region contains the tap
        // handles it.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            for (UnderlayButton button : buttons)
                if (button.onClick(e.getX(), e.getY()))
                    break;

            return true;
        }
    };

    // OnTouchListener for recyclerView
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent e) {
            // With no open row the event is ignored. Returning false on every path leaves the
            // RecyclerView free to scroll and swipe as usual.
            if (swipedPos < 0) return false;
            try{
                Point point = new Point((int) e.getRawX(), (int) e.getRawY());
                // The holder is null when the open row is not laid out, for example after it
                // scrolls away, and the event is then ignored.
                RecyclerView.ViewHolder swipedViewHolder = recyclerView.findViewHolderForAdapterPosition(swipedPos);
                if (swipedViewHolder == null) return false;
                View swipedItem = swipedViewHolder.itemView;
                Rect rect = new Rect();
                // Raw screen coordinates are compared with the row's on-screen rectangle, so both
                // are in the same frame.
                swipedItem.getGlobalVisibleRect(rect);
                if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP
                        || e.getAction() == MotionEvent.ACTION_MOVE) {
                    // Only the vertical position is checked. Any touch within the row's height
                    // goes to the button detector, and a touch outside it closes the row.
                    if (rect.top < point.y && rect.bottom > point.y)
                        gestureDetector.onTouchEvent(e);
                    else {
                        recoverQueue.add(swipedPos);
                        swipedPos = -1;
                        recoverSwipedItem();
                    }
                }
            } catch (Exception exp){
                exp.printStackTrace();
            }
            return false;
        }
    };

    public ItemTouchCallable(Context context, RecyclerView recyclerView){
        // Dragging is disabled and only left swipes are enabled.
        super(0, ItemTouchHelper.LEFT);

        this.context = context;
        this.recyclerView = recyclerView;
        this.buttons = new ArrayList<>();
        this.gestureDetector = new GestureDetector(context, this.gestureListener);
        // This replaces any touch listener already set on the RecyclerView.
        this.recyclerView.setOnTouchListener(this.onTouchListener);
        this.buttonsBuffer = new HashMap<>();
        // A position already waiting is not queued again, so each row is rebound at most once per
        // recovery pass.
        this.recoverQueue = new LinkedList<Integer>(){
                @Override
                public boolean add(Integer id) {
                    if (contains(id))
                        return false;
                    else
                        return super.add(id);
                }
            };
        // attachSwipe builds a new ItemTouchHelper on each call, so constructing the callback
        // alone makes the list swipeable.
        attachSwipe();
    }

    private synchronized void recoverSwipedItem() {
        // The loop drains the queue and asks the adapter to rebind each queued row. The -1
        // entries, queued when no row was open, are skipped.
        while (!recoverQueue.isEmpty()) {
            int pos = recoverQueue.poll();
            if (pos > -1)
                recyclerView.getAdapter().notifyItemChanged(pos);
        }
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Drag directions are 0, so no move is ever accepted.
        return false;
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        return this.swipeThreshold;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        int pos = viewHolder.getAdapterPosition();
        // Switching rows queues the previously open one for restoring. On the first swipe this
        // queues -1, which recoverSwipedItem skips.
        if (this.swipedPos != pos) this.recoverQueue.add(this.swipedPos);

        this.swipedPos = pos;

        // The list cached during this swipe becomes the live one for taps. With no cache the
        // current list is emptied, so taps match nothing.
        if (this.buttonsBuffer.containsKey(pos)){
            this.buttons = this.buttonsBuffer.get(this.swipedPos);
        }
        else {
            this.buttons.clear();
        }
        // The cache is dropped after each swipe, so the next swipe rebuilds its buttons and picks
        // up changed item state.
        this.buttonsBuffer.clear();
        // The threshold is half the buttons' total width. For example, two buttons give 0.5 * 2 *
        // 160 = 160, and no buttons give 0.
        this.swipeThreshold = 0.5f * this.buttons.size() * BUTTON_WIDTH;

        recoverSwipedItem();
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        int adapter_pos = viewHolder.getAdapterPosition();
        View itemView = viewHolder.itemView;

        // A negative position means the holder no longer maps to an adapter row. It is stored as
        // no open row, and the method returns before super.onChildDraw.
        if (adapter_pos < 0)
        {
            this.swipedPos = adapter_pos;
            return;
        }

        // Only a leftward swipe (negative dX) draws buttons, and every other case goes straight to
        // the default drawing.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
            if (dX < 0){
                List<UnderlayButton> buffer = new ArrayList<>();

                // Buttons are built once per position and then reused on later frames until
                // onSwiped clears the cache.
                if (!this.buttonsBuffer.containsKey(adapter_pos)){
                    instantiateUnderlayButton(viewHolder, buffer);
                    this.buttonsBuffer.put(adapter_pos, buffer);
                }
                else{
                    buffer = this.buttonsBuffer.get(adapter_pos);
                }

                // Scales the drag so that crossing the full row width opens exactly the buttons'
                // total width. With 2 buttons and a 1080-pixel row, dX -540 becomes 2 * -540 * 160
                // / 1080 = -160.
                dX = (buffer.size() * dX * BUTTON_WIDTH) / itemView.getWidth();
                drawButtons(c, itemView, buffer, adapter_pos, dX);
            }
        }

        // super moves the row by the scaled dX, so the row slides only as far as its buttons
        // reach.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    private void drawButtons(Canvas c, View itemView, List<UnderlayButton> buffer, int pos, float dx){
        // Buttons are laid left to right from where the shifted row ends, each BUTTON_WIDTH wide.
        // With right 1080 and dx -320, two buttons span 760 to 920 and 920 to 1080.
        float right = itemView.getRight();
        float left = right - Math.abs(dx);
        for (UnderlayButton button : buffer){
            float deltaRight = left + BUTTON_WIDTH;
            button.onDraw(
                    c,
                    new RectF(
                            left,
                            itemView.getTop(),
                            deltaRight,
                            itemView.getBottom()),
                    pos
            );

            left = deltaRight;
        }
    }

    public void attachSwipe() {
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(this);
        itemTouchHelper.attachToRecyclerView(this.recyclerView);
    }



    // UnderlayButton class
    public class UnderlayButton {

        private String text;
        private int imageResId;

        private int imageAlternativeResId;

        private Drawable img_main;

        private Drawable img_other;
        private int color;
        /**
         * This is the adapter position from the last onDraw, and it is the value handed to the
         * click listener.
         */
        private int pos;
        /**
         * onDraw sets this region, so a button can be tapped only after it has been drawn, and it
         * stays null until then.
         */
        private RectF clickRegion;
        private UnderlayButtonClickListener clickListener;

        private int type;

        public UnderlayButton(String text, int type, int imageResId, int imageAlternativeResId, int color, UnderlayButtonClickListener clickListener) {
            this.text = text;
            this.imageResId = imageResId;
            this.imageAlternativeResId = imageAlternativeResId;
            this.color = color;
            this.clickListener = clickListener;
            this.type = type;

            try{
                // A resource id of 0 or less leaves the drawable null.
                if (imageResId > 0)
                    this.img_main = ContextCompat.getDrawable(context, this.imageResId);


                if (this.imageAlternativeResId > 0)
                    this.img_other = ContextCompat.getDrawable(context, this.imageAlternativeResId);

            } catch (Exception exp){
                exp.printStackTrace();
            }
        }

        public boolean onClick(float x, float y) {
            // x and y are relative to the RecyclerView, the same frame in which onDraw recorded
            // clickRegion.
            if (clickRegion != null && clickRegion.contains(x, y)) {
                clickListener.onClick(pos);
                return true;
            }

            return false;
        }

        public void onDraw(Canvas c, RectF rect, int pos) {

            // 1 when the alternative icon is drawn (type 1 button on a blocked contact)
            int drawAlternativeIcon = 0;

            try{
                // If the adapter is not a ContactRecycleAdapter or the lookup fails, the error is
                // logged and the main icon is drawn.
                ContactRecycleAdapter contact_adapter = (ContactRecycleAdapter) recyclerView.getAdapter();

                ContactsItem contactsItem = contact_adapter.getItem(pos);

                if (this.type == 1 &&  contactsItem.block == 1)
                    drawAlternativeIcon = 1;

            } catch (Exception exp){
                exp.printStackTrace();
            }

            Paint p = new Paint();

            p.setColor(color);
            c.drawRect(rect, p);

            p.setColor(Color.WHITE);

            try{
                float height = rect.height();

                // These offsets centre a 64-pixel icon. A 160-wide, 200-tall rect gives 48 and 68,
                // so the icon spans left+48 to left+112 and top+68 to top+132.
                float center_X = (rect.width() / 2) -  32;

                float center_Y = (height / 2) -  32;

                // A null drawable throws inside the try and is only logged, which leaves the
                // coloured box without an icon.
                if (drawAlternativeIcon == 1){
                    DrawableCompat.setTint(this.img_other, ContextCompat.getColor(context, android.R.color.white));
                    this.img_other.setBounds((int) (rect.left + center_X), (int) (rect.top + center_Y), (int) (rect.left + center_X + 64), (int) (rect.top + center_Y + 64));
                    this.img_other.draw(c);
                }
                else {
                    DrawableCompat.setTint(this.img_main, ContextCompat.getColor(context, android.R.color.white));
                    this.img_main.setBounds((int) (rect.left + center_X), (int) (rect.top + center_Y), (int) (rect.left + center_X + 64), (int) (rect.top + center_Y + 64));
                    this.img_main.draw(c);
                }


            } catch (Exception exp){
                exp.printStackTrace();
            }

            // The region and position are refreshed on every frame, so taps match where the button
            // was last drawn.
            clickRegion = rect;
            this.pos = pos;
        }
    }

    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }

    /**
     * onChildDraw calls this at most once per position between swipes. Buttons added to list are
     * drawn left to right in list order.
     */
    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> list);
    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        // Uses a tenth of the default minimum fling speed, so a gentle fling already counts as a
        // swipe.
        return defaultValue * 0.1f;
    }

    @Override
    public float getSwipeVelocityThreshold(float defaultValue) {
        // Raises the cap on computed pointer velocity to five times the default.
        return defaultValue * 5.0f;
    }
}
