/*
 * Holds one lottery ticket's values, matching the t_lottery_info columns except that the four time
 * limits sit in one array. The full constructor sets every field except local_id, and the empty
 * constructor leaves every field at its default.
 */
package com.cd.barcode.lottery;

public class LotteryInfo {
    public String local_id;
    public int amount;
    public String description;
    public String id;
    public String name;
    public String picture_big;
    public String picture_small_url;
    public String picture_small;
    public String price;
    public int retcode;
    public String retmsg;
    public String source;
    public String[] time_limit;
    public String use_limit;
    public int statecode;
    public String generate_time;
    /**
     * local_id is not set here and stays null until assigned; statecode follows the table's 0 for
     * not redeemed and 1 for redeemed.
     */
    public LotteryInfo(int _retcode, String _retmsg, String _id,String _name, int _amount,
            String _price, String _picture_big,String _picture_small,String _picture_small_url,
            String _source,String[] _time_limit,String _use_limit,String _description,int _statecode,
            String _generate_time){//本地ID 缺省，由数据库加时间自动生成
        this.amount=_amount;
        this.description=_description;
        this.id=_id;
        this.name=_name;
        this.picture_big=_picture_big;
        this.picture_small_url=_picture_small_url;
        this.picture_small=_picture_small;
        this.price=_price;
        this.retcode=_retcode;
        this.retmsg=_retmsg;
        this.source=_source;
        this.time_limit=_time_limit;
        this.use_limit=_use_limit;
        this.statecode=_statecode;
        this.generate_time=_generate_time;
    }
    
    public LotteryInfo(){};


}
