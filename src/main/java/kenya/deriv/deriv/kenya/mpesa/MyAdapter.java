/*
 * Binds a list of MyDataModel records to RecyclerView rows built from item_activity. Each row
 * shows an id, a reformatted date, a type and a two-decimal amount, plus a flag image chosen by
 * type. The list given to the constructor is kept as the same reference and read on every bind and
 * count.
 */
package kenya.deriv.deriv.kenya.mpesa;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

    /**
     * Assigned without copying, so getItemCount and onBindViewHolder always see the caller's
     * current list.
     */
    private List<MyDataModel> data;

    public MyAdapter(List<MyDataModel> data) {
        this.data = data;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView idTextView;
        TextView datetimeTextView;
        TextView typeTextView;
        TextView amountTextView;
        CircleImageView img1;


        /**
         * Views are looked up once per holder, so later binds only set their contents.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            idTextView = itemView.findViewById(R.id.textView12);
            datetimeTextView = itemView.findViewById(R.id.dateTextView);
            typeTextView = itemView.findViewById(R.id.textView11);
            amountTextView = itemView.findViewById(R.id.amount);

            img1 = itemView.findViewById(R.id.img1);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_activity, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MyDataModel item = data.get(position);

        Log.e("date",item.getTransaction_date());

        // The amount arrives as a string and must parse as a double, otherwise
        // NumberFormatException ends the bind. The "#0.00" pattern always keeps at least one
        // integer digit and exactly two decimals: "1500" becomes "1500.00" and "0.5" becomes
        // "0.50".
        double amt = Double.parseDouble(item.getTransaction_amount());
        DecimalFormat formatter = new DecimalFormat("#0.00");
        String formatted_tranx_amount = formatter.format(amt);

        // transform trans date
        SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String formattedDate = null;
        try {
        Date date = inputFormatter.parse(item.getTransaction_date());
        SimpleDateFormat outputFormatter = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.getDefault());
        formattedDate = outputFormatter.format(date);
         } catch (ParseException e) {
            // A date that fails to parse is rethrown unchecked, so the bind does not finish and
            // the row is never filled.
            throw new RuntimeException(e);
         }


        holder.idTextView.setText(item.getTransaction_id());
        holder.datetimeTextView.setText(formattedDate);
        holder.typeTextView.setText(item.getTransaction_type());
        holder.amountTextView.setText(formatted_tranx_amount);

        // Only a type equal to "Deposit", ignoring case, gets american_flag. Every other value,
        // including other spellings, gets kenya_flag.
        if(item.getTransaction_type().equalsIgnoreCase("Deposit")){
            holder.img1.setImageResource(R.drawable.american_flag);
        }else{
            holder.img1.setImageResource(R.drawable.kenya_flag);
        }

    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
