/**
 * 双方向リスト構造体
 */
public class Vect{
	public String word;			// 候補
	public String cacheWord;	// 検索キャッシュ-候補
	public String cacheYomi;	// 検索キャッシュ-読み
	public int cachePosition;	// 検索キャッシュ-位置

	public int seq;				// 要素のカウント(0,1,2,...)
	public Vect next;			// 次要素
	public Vect prev;			// 前要素

	/**
	 * コンストラクタ(次要素作成)
	 * @param last	前の要素
	 */
	public Vect(Vect last){
		this.next = null;
		this.prev = last;
		this.seq = this.prev.seq+1;
	}

	// ルート用
	public Vect(){
		this.prev = this.next = null;
		this.seq = 0;
	}

	/**
	 * 最後の要素を取得する
	 * @return 最後の要素
	 */
	public Vect getLast(){
		// Walks the next links, so the cost grows with the list length.
		Vect last = this;
		while( null != last.next ){
			last = last.next;
		}
		return last;
	}
}
