package app.otp.storage.model;

public class Account {

    public String title;
    public String number;
    public String owner;

    public Account(String title, String number, String owner){
        this.title = title;
        this.number = number;
        this.owner = owner;
    }
}
