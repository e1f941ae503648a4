package kenya.deriv.deriv.kenya.mpesa;

/**
 * One row of the trans_ids reply, filled by Gson from the fields of the same names.
 */
public class MyDataModel {

    private String transaction_id;
    private String transaction_date;
    private String transaction_type;
    private String transaction_amount;

    public String getTransaction_id() {
        return transaction_id;
    }

    public String getTransaction_date() {
        return transaction_date;
    }

    public String getTransaction_type() {
        return transaction_type;
    }

    public String getTransaction_amount() {
        return transaction_amount;
    }
}
