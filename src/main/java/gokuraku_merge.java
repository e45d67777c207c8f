/*
 * Merges measured-point text files into one tab-separated file, driven by a keyboard menu drawn
 * with Processing. Files arrive through the 'I' folder dialog, a right-click file dialog or
 * drag-and-drop onto the window. ImportFile checks and parses each file into a OneData, which Data
 * appends to its body array. Sorting reorders that array in place by the trailing number of each
 * filename or date string. ExportFile writes each entry as one line of merged.txt, then clears the
 * data; draw rebuilds the menu every frame from the shared globals data, ex_file, sorting and
 * shortMessage.
 */
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.data.StringList;

/**
 * Every other class here is an inner class of the sketch, so they share the fields below and call
 * PApplet drawing and file helpers directly.
 */
public class gokuraku_merge extends PApplet {

Data data; // this object has data.body[i] and data.num
ImportFile im_file;
ExportFile ex_file;
Sorting sorting; 

MenuScreen menuScreen;

/**
 * Selects which key table keyPressed uses and which menu draw shows; 'S' enters sorting and 'Q'
 * leaves it.
 */
enum Menu_status {
  main, // main menu
  sorting // sort sub menu
};
final int Scr_w = 800;
final int Scr_h = 460;
Menu_status menu_status;
public void setup() {

  // オブジェクトの初期化
  data = new Data() ;
  sorting = new Sorting();
  im_file = new ImportFile(); // inherits ImportMeasuredFile
  ex_file = new ExportFile();
  // Created before any import can run, since reading, storing and exporting all post messages
  // through it.
  shortMessage = new ShortMessage();
  menu_status = Menu_status.main;

  ci = new CurrentImage();

  surface.setResizable(true);
  surface.setSize(Scr_w, Scr_h);

  // 日本語フォントを利用可能とする
  PFont font = createFont(JapaneseFont, 50);
  textFont(font);
  // Comes last because its drop handler calls fileSelected, which needs im_file, data and
  // shortMessage to exist already.
  drop_init();
}


public void draw() {

  // A new MenuScreen each frame resets the cursor to (16, 40). In the main menu this puts the
  // title at y 40, the seven items at 80 to 320, the notes at 376 and 396, and the short message
  // at 456.
  menuScreen = new MenuScreen(16, 40, 150, 40);
  fill(72, 72, 72);
  rect(0, 0, 799, 459);

  menuScreen.display_title("Gokuraku merge", 80, 255, 80);

  textSize(24); // easy font
  fill(255, 80, 80); // R(赤)・G(緑)・B(青)
  if (menu_status == Menu_status.main) {
     menuScreen.display_menu("[I]", "import measured data files from folder");
    menuScreen.display_menu("(Right clisk)", "import a mesured data file");
    menuScreen.display_menu("[C]", "clear data");
    menuScreen.display_menu("[S]", "open sub-menu (sorting)");
    menuScreen.display_menu("[F]", "select export folder");
    menuScreen.display_menu("[E]", "export merged data fils");
    menuScreen.display_menu("[ESC]", "quit");
    menuScreen.y += 16;
    String str = "Folder: ";
    // export_folder is "" until a folder is chosen or the first successful import sets it from
    // that file's parent folder.
    if (ex_file.export_folder == "") str += "not selected";
    else str += ex_file.export_folder;
    menuScreen.display_note(str);
    str = "Imported ";
    if (data.num > 0)
      str += data.num + " files";
    else 
      str += "no files";
    menuScreen.display_note(str);
  }
  else if (menu_status == Menu_status.sorting) {
    menuScreen.dx = 64;
    menuScreen.display_menu("[N]", "Sort by filename");
    menuScreen.display_menu("[T]", "Sort by time");
    menuScreen.display_menu("[Q]", "quit sub-menu");
    String str = "Order condition (by Filename) : ";
    str += sorting.checkByFilename() ? "OK":"NG";
    // line is the index where the check stopped, shown one-based; -1 (shown as "no data") means no
    // pair was compared, which is also the case with exactly one entry.
    str += "/line: " + (sorting.line < 0 ? "no data" : sorting.line + 1);
    menuScreen.display_note(str);
    str = "Order condition (by Time    ) : ";
    str += sorting.checkByTime() ? "OK":"NG";
    str += "/line: " + (sorting.line < 0 ? "no data" : sorting.line + 1);
    menuScreen.display_note(str);
  }
  // set y of short message
  menuScreen.y += menuScreen.dy;
  // The message sits one dy below the last note and stops showing once Delay_message milliseconds
  // have passed.
  shortMessage.display_short_message(menuScreen.x, menuScreen.y);
}

/**
 * Only the right button acts; the dialog answers later through fileSelected(File).
 */
public void mousePressed() {
  if(mouseButton == RIGHT) {
    open_fileselector();
    return;
  }
}



/**
 * keyCode is used rather than key, so lower- and upper-case letters reach the same case label.
 */
public void keyPressed() {
  if (menu_status == Menu_status.main) {
    switch(keyCode) {
    case 'C':
      data.allclear(); // clear allpoints
      shortMessage.set_message("Clear all data");
      break;
    case 'E': // export merged data
      ex_file.export_alldata(data);
      break;
    case 'F':
      // The current export folder, "" before one is chosen, is the dialog's starting location; the
      // choice comes back through exfolderSelected.
      File fp = new File(ex_file.export_folder);
      selectFolder("Select a export folder:", "exfolderSelected", fp);
      break;
    case 'I':
      // import_folder may hold a file path after a right-click import, because fileSelected stores
      // the file's own path there.
      fp = new File(im_file.import_folder);
      selectFolder("Select a import folder:", "imfolderSelected", fp);
      break;
    case 'S':
      // Refreshes the order flags and line before the sub-menu first shows.
      sorting.refreshCheck();
      menu_status = Menu_status.sorting;
      break;
    }
  } else if (menu_status == Menu_status.sorting) {
    switch(keyCode) {
    case 'N':
      // With no data, nothing is sorted and no message is posted.
      if (data.num <= 0) break;
      sorting.sortByFilename();
      shortMessage.set_message("Sort by Filename: " + data.num + " data");
      break;
    case 'Q':
      menu_status = Menu_status.main;
      break;
    case 'T':
      if (data.num <= 0) break;
      sorting.sortByTime();
      shortMessage.set_message("Sort by Time: " + data.num + " data");
      break;
    }
    // Clearing key stops Processing from treating an ESC pressed in the sub-menu as a request to
    // quit, since it checks key after keyPressed returns.
    key = 0; // clear key
  }
}


///////////////////////////////////////////////////////
// ファイルの読み込み
///////////////////////////////////////////////////////
public void open_fileselector() {
  // 選択後、fileSelectedメソッドが呼び出される
  selectInput("Select a measured data file:", "fileSelected");
}

public void fileSelected(File selection) {
  if (selection == null) return; // cancel
  im_file.read_and_store(selection.getAbsolutePath(), data);
  // Stores the file's path, not its folder; a later 'I' dialog starts from it.
  im_file.import_folder = selection.getAbsolutePath(); // remember this
}

public void imfolderSelected(File selection) {
  if (selection == null) return; // cancel
  im_file.import_folder = selection.getAbsolutePath(); // remember path
  // listFiles returns every entry of the folder; open_files keeps only .txt files and reads them
  // in sorted order.
  im_file.open_files(selection.listFiles());
}

public void exfolderSelected(File selection) {
  if (selection == null) return; // cancel
  ex_file.set_export_folder(selection.getAbsolutePath());
  shortMessage.set_message("User select folder = " + ex_file.export_folder);
}

// for dropFiles
public void fileSelected(List<File> fs) {
  // Flattens the dropped items into one array: the direct files of each dropped folder (not its
  // subfolders), plus each item itself. SortingFileList later discards the folder entries, since
  // it keeps only non-directory .txt paths.
  File[] fileList = {}; 
  for (File f : fs) {
    if (f.isDirectory()) { // if fs has a folder...
      for (File sf : f.listFiles()) { 
        if (sf.isFile()) fileList = (File[]) append(fileList, sf); // copy files
      }
    }
    fileList = (File[]) append(fileList, f);
  }

  if (fileList.length == 0) return;
  im_file.open_files(fileList);
}

// スティック（線）の設定情報
final int[][] Define_stick = {
};
CurrentImage ci; // public
class Preview { // for Preview window
  boolean enable_scale = false;
};
class CurrentImage { // 現在の画像情報（グローバル変数）
  boolean enable_scale = false; // 画面解像度を画像の大きさに合わせる?

  Plot plotMark; // plot opacity
  Preview preview;

  CurrentImage() {
    plotMark = new Plot();
    preview = new Preview();
  }
}



/**
 * Half-size of a plot mark in pixels: a cross spans 2 × 5 = 10 pixels, a large one 20.
 */
final int Plot_size = 5; // display marker half size
final int[][] Plot_color = {
  // {R, G, B}
  {255, 80, 80}, // red
  {255, 255, 255}, // white
  {0, 0, 0}
}; // 色の設定

final String Version = "2.2";
final String JapaneseFont = "Meiryo"; // "Meiryo","Arial"
final int Delay_message = 2000;

///////////////////////////////////////////////////////////////////////
// Utility
///////////////////////////////////////////////////////////////////////
public float floorN(float f, int n) {
  // Rounds toward negative infinity at n decimal places: floorN(3.14159, 2) is floor(314.159)/100
  // = 3.14, and floorN(-1.234, 1) is -13/10 = -1.3.
  return floor(f*pow(10, n))/pow(10, n);
}

public String color2str(int r, int g, int b) {
  String s = "[" + r + "," + g + "," + b + "]"; 
  return s;
}



// グローバル変数
File _fp = new File("");
final String Separator = File.separator; // used path
// GUI 用のクラス
ShortMessage shortMessage; 
InputInteger inputInteger;
InputString inputString;
KeyStatus keyStatus;

// 拡張子情報の取得
final String[] extensionListOfImage = {"jpg", "jpeg", "gif", "tga", "png"}; 
/**
 * Extension filter that open_files passes to SortingFileList; the match ignores case, so .TXT also
 * passes.
 */
final String[] extensionListOfText = {"txt"};

///////////////////////////////////////////////////////
// オブジェクト・クラス
///////////////////////////////////////////////////////
// ソートのためのクラス
class SortingFileList { 
  // ファイル名のリスト（文字列）を取得し、ソートしたファイル名を返す
  StringList fList = new StringList(); 
  String path; 

  /**
   * Collects the absolute path of every non-directory entry, then drops the paths whose extension
   * is not in extList. path takes the parent of the first entry and stays null for an empty array.
   */
  SortingFileList(File[] fs, String[] extList) {

    // ソート用のStringListを用意
    if (fs.length > 0) path = fs[0].getParent(); 
    for (int i=0; i<fs.length; i++) { // check all items of fs
      if (!fs[i].isDirectory ()) fList.append(fs[i].getAbsolutePath()); // fullpath
    }

    // 抽出条件による絞り込み
    for (int i=fList.size ()-1; i>=0; i--) {
      // check extension
      boolean flag = false;
      // One match in extList keeps the path; with an empty extList every path is removed.
      for (int j=0; j<extList.length; j++) {
        // ext == extList[j]? 
        String ext = getExtension(fList.get(i)).toUpperCase();
        if (ext.equals(extList[j].toUpperCase())) { 
          flag = true;
          break;
        }
      }

      // The loop walks backwards, so each removal shifts only entries already checked.
      if (!flag) fList.remove(i); // cut if this is not image or text file
    }
  }

  /**
   * Returns the text after the last dot, or "" when there is no dot or the first dot ends the
   * string: 'a.b.txt' gives 'txt', 'name.' gives ''.
   */
  public String getExtension(String str) {
    if (str.indexOf(".") == -1) return "";
    if (str.indexOf(".") == str.length() - 1) return "";
    for (int i = str.length()-1; i>=0; i--) {
      // "." が見つかった
      if (str.charAt(i) == '.') return str.substring(i+1); // 拡張子を切り出す
    }
    return "";
  }

  // ソートの実行
  public File[] sort() {
    // Plain string order of the full paths, not numeric: 'run10.txt' comes before 'run2.txt'
    // because '1' precedes '2'.
    fList.sort(); 
    File[] f = {};  
    f = (File[]) expand(f, fList.size()); 
    for (int i=0; i<fList.size (); i++) f[i] = new File(fList.get(i)); 
    return f;
  }


  public void showFileList() {
    for (int i=0; i<fList.size (); i++) {
      println(i + ":" + fList.get(i)); // debug
    }
  }
};

/**
 * Orders two names by the number at their end only. It cuts the extension, keeps the trailing run
 * of digits and drops leading zeros, then compares the digit strings as integers of any length.
 */
class CompareString { 

  String number1 = "";
  String number2 = "";

  CompareString() {
  }

  // 文字列の比較
  // 基本動作
  //           return 1: str1 > str2
  //                  0: str1 = str2
  //                 -1: str1 < str2
  // str1, str2:  ASCIIコードまたは数字の文字列
  public int compare(String str1, String str2) {
    // null counts as an empty name, which ends up compared as "0".
    if (str1 == null) str1 = ""; 
    if (str2 == null) str2 = ""; 
    // Example: 'scan_009.txt' and 'scan_10.txt' become 'scan_009' and 'scan_10', then '009' and
    // '10', then '9' and '10'. The shorter digit string is smaller, so the result is -1.
    str1 = removeExtension(str1);
    str2 = removeExtension(str2);

    // Everything before the trailing digits is ignored, so 'a7' and 'b7' compare equal, and names
    // without trailing digits all reduce to '0'.
    str1 = getNumbers(str1); // split 末部の数値
    str2 = getNumbers(str2); // split 末部の数値

    str1 = trimLeft(str1); // trim head zero
    str2 = trimLeft(str2); // trim head zero

    if (str1.equals(str2)) return 0;
    // With leading zeros gone, the longer digit string is the larger number; strings of equal
    // length fall through to a left-to-right digit comparison.
    if (str1.length() > str2.length()) return 1; 
    if (str1.length() < str2.length()) return -1; 
    for (int i=0; i<str1.length(); i++) {
      int n1 = str1.charAt(i);
      int n2 = str2.charAt(i);
      if (n1 > n2) return 1;
      if (n1 < n2) return -1;
    }
    return 0;
  } 

  // part1  
  public String getExtension(String str) {
    if (str.indexOf(".") == -1) return "";
    if (str.indexOf(".") == str.length() - 1) return "";
    for (int i = str.length()-1; i>=0; i--) {
      if (str.charAt(i) == '.') return str.substring(i+1); // 拡張子を切り出す
    }
    return "";
  }

  public String removeExtension (String str) {
    for (int i = str.length()-1; i>=0; i--) {
      if (str.charAt(i) == '.') return str.substring(0, i); // 拡張子を取り除く
    }
    return str;
  } 

  // part2 get the trailing number 
  public String getNumbers(String str) {
    // Collects digits from the end up to the first non-digit: 'x12y34' gives '34', and 'x12y'
    // gives ''.
    String ret = "";
    for (int i = str.length()-1; i>=0; i--) {
      char c = str.charAt(i);
      if (c <= '9' && c >= '0') ret = c + ret;
      else break;
    }
    return ret;
  } 

  // part3 
  public String trimLeft(String str) {
    // 左側の0をトリムする
    // 連続している「0」以外の文字が現れるまで、トリムを実施。
    for (int i = 0; i<str.length(); i++) {
      // Returns from the first non-zero character, so '0042' gives '42'.
      if (str.charAt(i) != '0') return str.substring(i);
    }
    // All-zero and empty strings both become '0', so they compare equal to each other.
    return "0";
  }
}

/**
 * Splits one line at tab characters, keeping each field both as text in str and as a float in
 * value.
 */
class CsvStrings {  
  // csv形式の一行を切り出す
  // \t を判断して、切りだして、float型に変換する
  // ポイントは valueをfloatにして、扱い易くしたこと。

  String text; 
  String str; 
  float value;  

  CsvStrings(String text) {
    set(text);
  }

  public void set(String text) {
    // The added tab ends the last field, so next() can always cut up to a tab: 'a\tb' becomes
    // 'a\tb\t' and yields 'a', then 'b'.
    this.text = text + "\t"; // order is important!
    value = PApplet.parseFloat("NaN");
  }

  public boolean next() { // split before \t
    str = ""; // no field left: empty, not the previous one
    value = PApplet.parseFloat("NaN");
    // After the last field the remaining text is empty or a lone tab, so next() returns false from
    // then on. A final empty field after a trailing tab is therefore dropped, and an empty line
    // yields no fields.
    if (text.indexOf("\t") == -1) return false;
    if (text.length() == 0) return false; 
    if (text.equals("\t")) return false; // only find one '\t'

    str = text.substring(0, text.indexOf("\t"));
    // parseFloat gives NaN for text that is not a number, including an empty field between two
    // tabs.
    value = PApplet.parseFloat(str);
    text = text.substring(text.indexOf("\t")+1);
    return true;
  }

  /**
   * NaN is the only float not equal to itself, so this is false exactly when the last field was
   * missing or not a number.
   */
  public boolean is_float() {
    // NaN check of float
    if (value != value) return false;
    else return true;
  }
}

class ImportMeasuredFile {
  String import_folder;
  ImportMeasuredFile() {
    import_folder = sketchPath(); // initial folder
  }

  /**
   * Checks only the header and the first point number; read() checks the remaining lines.
   */
  public boolean validation(String fname) {

    // initial validation
    File fp = new File(fname);
    if (!fp.isFile ()) return false;

    // 基本的なチェック:ファイルを読み込めるか ？
    String[] lines;
    if ((lines = loadStrings(fname)) == null) return false;
    if (lines.length < 2) return false; // error: 短かすぎる

    // 基本的なチェック:ヘッダの書式が正しいか？
    // header: スケール 幅（pixel) 高さ（pixel)
    CsvStrings csv = new CsvStrings(lines[0]);
    csv.next();
    if (!csv.is_float() || csv.value <= 0) 
      return false; // error: スケールが不正
    csv.next();
    // parseInt truncates, so a width of 0.5 becomes 0 and is rejected; is_float catches NaN first.
    if (!csv.is_float() || PApplet.parseInt(csv.value) <= 0) 
      return false; // error: 幅が不正
    csv.next();
    if (!csv.is_float() || PApplet.parseInt(csv.value) <= 0) 
      return false; // error: 高さが不正

    // 基本的なチェック:ヘッダの書式が正しいか？
    // line 2: No.（点の連番、０スタート）
    csv.set(lines[1]);
    csv.next();
    // Point numbers must start at 0; read() then requires line i to hold number i - 1.
    if (!csv.is_float() || PApplet.parseInt(csv.value) != 0) 
      return false; // error: 0スタートではない         

    // format seems to be ok.
    return true;
  }

  /**
   * Returns null on any format error, and then nothing is stored; errors in the point lines also
   * post a message.
   */
  public OneData read(String fname) {
    if (!validation(fname)) return null; 

    // ファイルの読み込み 
    String[] lines;
    if ((lines = loadStrings(fname)) == null) return null; // error: 読み込めない

    // 書式の読み取り
    OneData onedata = new OneData(); 

    /// 最初の行の読み取り 

    CsvStrings csv = new CsvStrings(lines[0]);   
    csv.next();    
    onedata.scale = csv.value; 

    csv.next();   
    onedata.org_width = PApplet.parseInt(csv.value); 

    csv.next();    
    onedata.org_height = PApplet.parseInt(csv.value); 

    // Fields four and five are optional; a missing field leaves str as "", so filename and
    // dateString become empty.
    csv.next();   
    if (csv.str.length() > 0) onedata.filename = csv.str; 
    else onedata.filename = "";

    csv.next();       
    if (csv.str.length() > 0) onedata.dateString = csv.str; 
    else onedata.dateString = "";

    // 一行ごとのデータを読み込む
    for (int i=1; i<lines.length; i++) {

      csv.set(lines[i]);
      csv.next(); 
      // Point numbers must run without gaps: the third line (i = 2) must hold 1.
      if (PApplet.parseInt(csv.value) !=i - 1) {
        shortMessage.set_message("Error: データ形式が正しくない（No.が一致しない）");
        return null;
      }      

      // digitizingDataをscaleで割って元の座標に戻して、保存する
      csv.next(); 
      // Coordinates are divided by the header scale and truncated: x 250 with scale 2.5 gives 100,
      // and 99.9 with scale 1 gives 99.
      int px = PApplet.parseInt(csv.value / (float)onedata.scale); 
      csv.next(); 
      int py = PApplet.parseInt(csv.value / (float)onedata.scale); 
      csv.next(); 
      int col_R = PApplet.parseInt(csv.value);   
      csv.next(); 
      int col_G = PApplet.parseInt(csv.value);   
      // Only the sixth field is checked for presence. Once the fields run out, every next()
      // returns false, so any shorter line fails here; earlier fields that are not numbers become
      // 0.
      if (!csv.next()) {
        shortMessage.set_message("Error: データ形式が正しくない（一行のデータ数が少ない)");
        return null;
      }   
      int col_B = PApplet.parseInt(csv.value);   
      // digitizingDataO onedataに保存
      onedata.add_point(px, py, col_R, col_G, col_B);
    }

    // finally, set filename as default if filename == ""
    File fp = new File(fname);
    // Without a filename in the header, the file's own name is used.
    if (onedata.filename.length() == 0) onedata.filename = fp.getName();  

    return onedata;
  }
}

/**
 * One imported file: its header values plus its points as five parallel arrays, where index i of
 * px, py, col_R, col_G and col_B describes the same point.
 */
class OneData {
  String filename;
  String dateString;
  int org_width;
  int org_height;
  double scale;
  int num; // number of digitizingData
  int[] px = {}; // 一点のX座標を取得
  int[] py = {}; // 一点のY座標を取得   
  int[] col_R = {}; // 上記の色部分
  int[] col_G = {}; // 上記の色部分
  int[] col_B = {}; // 上記の色部分   
  OneData() {
    filename = "";
    org_width = 0;
    org_height = 0; 
    scale = 1.0;
    num = 0;
  }

  public void add_point(int _px, int _py) {
    add_point(_px, _py, 0, 0, 0);
  }

  /**
   * Appends to all five arrays together so they keep the same length, then recounts num from px.
   */
  public void add_point(int _px, int _py, int _col_R, int _col_G, int _col_B) {
    px = append(px, _px); 
    py = append(py, _py); 
    col_R = append(col_R, _col_R); 
    col_G = append(col_G, _col_G); 
    col_B = append(col_B, _col_B); 
    num = px.length;
  }

  public void delete_point() {
    px = shorten(px); 
    py = shorten(py); 
    col_R = shorten(col_R); 
    col_G = shorten(col_G); 
    col_B = shorten(col_B); 
  }


  /**
   * expand to length 0 leaves each array empty while keeping its type.
   */
  public void points_clear() {
    // clear all points
    num = 0;
    px = expand(px, 0); 
    py = expand(py, 0);
    col_R = expand(col_R, 0); 
    col_G = expand(col_G, 0);
    col_B = expand(col_B, 0);
  }

  public void all_clear() {
    // initialize all data (include digitized points)

    filename = ""; 
    org_width = 0;
    org_height = 0; 
    scale = 1.0;

    points_clear();
  }

  /**
   * Copies the colour of image pixel (x, y) into the most recently added point, and does nothing
   * when there are no points. The index is row-major: in an image 640 wide, (10, 2) reads
   * pixels[1290].
   */
  public void get_color(PImage img, int x, int y) {
    if (num <= 0) return;
    int idx = x + y*img.width;
    if (idx>= img.pixels.length) return; // size over
    int c = img.pixels[idx];
    col_R[num-1] = PApplet.parseInt(red(c));
    col_G[num-1] = PApplet.parseInt(green(c)); 
    col_B[num-1] = PApplet.parseInt(blue(c));
  }

  public String col2str(int n) {
    if (n >= num) return "";
    return color2str(col_R[n], col_G[n], col_B[n]);
  }
};


/**
 * Shape names indexed by Plot.mode; index 0 means no mark is drawn.
 */
final String[] plotName = {"none", "cross", "circle", "circlefill", "rect", "rectfill", "scope", "scopefill"};
DropTarget dropTarget;
Component component;

// 二次元平面上で数値→画像表示
class Plot {  
  char mode = 1;
  int size = Plot_size; // half size
  int p_color; 
  int lineWidth = 1;

  public void draw_plot(OneData data) {
    draw_plot(data, 1.0F);
  }

  /**
   * Draws every point in the current shape and skips points whose x or y is -1. Coordinates are
   * scaled only when ci.enable_scale is on and scale is not 1.
   */
  public void draw_plot(OneData data, float scale) {

    strokeWeight(lineWidth);
    // 描写処理
    for (int i=0; i<data.num; i++) {

      int x = data.px[i]; 
      int y = data.py[i]; 
      if (x == -1 || y == -1) continue; // skip
      // Scaling truncates: x 101 with scale 0.5 is drawn at 50.
      if (ci.enable_scale && scale != 1.0F) {
        x = (int) (x * scale);
        y = (int) (y * scale);
      }

      plot(x, y);
    }
    strokeWeight(1);
  } 

  public void change_shape() {
    // Cycles through 1 to 7 and wraps back to 1, never to 0: from 7 the increment gives 8, which
    // equals plotName.length.
    if (++mode >= plotName.length) mode = 1; // 0 = none. このplotは表記されない
  }

  public String get_shape() {
    return plotName[mode]; // return text
  }  

  public void change_color() {
    if (++p_color > Plot_color.length - 1)p_color = 0;
  }


  // 二次元平面上にcode=0-7のマークをつける
  public void plot(int x, int y) { 
    stroke(red(), green(), blue()); 
    noFill();
    switch(mode) {
    case 0: // no data
      break;    
    case 1: // cross    
      cross(x, y); 
      break;
    case 2: // Circle
      circle(x, y); 
      break;
    case 3: // CircleFill
      fill(red(), green(), blue());
      circle(x, y); 
      break;        
    case 4: // rectangle   
      rectangle(x, y); 
      break;
    case 5: // rectangleFill   
      fill(red(), green(), blue());
      rectangle(x, y); 
      break;
    case 6: // scope   
      cross(x, y, true); 
      circle(x, y); 
      break;
    case 7: // scopeFill  
      fill(red(), green(), blue());
      cross(x, y, true); 
      circle(x, y); 
      break;
    // An unknown mode is reset to 0, so nothing is drawn until change_shape moves it on to 1.
    default:
      mode = 0;
      break;
    }
  }

  public void cross(int x, int y) {
    cross(x, y, false);
  }

  public void cross(int x, int y, boolean large) {
    int s = size;
    // The scope shapes use this doubled arm, so with size 5 the cross reaches 10 pixels from the
    // centre, past the circle's radius of 5.
    if (large) s *= 2;
    line(x - s, y, x + s, y);
    line(x, y - s, x, y + s);
  }

  public void circle(int x, int y) {
    ellipse(x, y, size*2, size*2);
  }

  public void rectangle(int x, int y) {
    // rectMode(CENTER) stays in effect after this call for later rect() calls, and each side is
    // size long, not size * 2.
    rectMode(CENTER);
    rect(x, y, size, size);
  }

  /**
   * Draws a line in the current stroke, so the caller sets colour and weight; scaling truncates
   * each endpoint as in draw_plot.
   */
  public void stick(int x0, int y0, int x1, int y1, float scale) {
    if (scale != 1.0F) {
      x0 = (int)(x0*scale);
      x1 = (int)(x1*scale);
      y0 = (int)(y0*scale);
      y1 = (int)(y1*scale);
    }
    noFill();
    line (x0, y0, x1, y1);
  }

  public String color_str() {
    return color2str(red(), green(), blue());
  }

  public int red() {
    return Plot_color[p_color][0];
  }

  public int green() {
    return Plot_color[p_color][1];
  }

  public int blue() {
    return Plot_color[p_color][2];
  }
}; 


/**
 * Optional lines between points. With no definitions it joins consecutive points; otherwise each
 * row {start, end, R, G, B, weight} joins two point indexes in its own colour and weight.
 */
class Stick {
  boolean enable_stick;
  int[][] define_stick;

  Stick() {
    // Starts from the shared Define_stick array, which is empty, so drawing uses consecutive lines
    // until a file is read.
    define_stick = Define_stick;
    enable_stick = false;
  }

  public void clearDefineStick() {
    define_stick = (int[][])expand(define_stick, 0);
  }

  /**
   * Reads one definition per line, each with exactly six tab-separated non-negative numbers. Every
   * line is checked before any is kept, and define_stick is replaced only at the end, so an error
   * leaves the previous definitions and the enable flag as they were.
   */
  public void readDefineStick(String fname) {
    int[][] def_stick = new int[0][0];

    //
    // ラインの設定情報の取得
    //
    String[] lines;
    if ((lines = loadStrings(fname)) == null) {
      shortMessage.set_message("Can't read define_stick file");
      return;
    }

    // sanity check
    for (int i=0; i<lines.length; i++) {
      CsvStrings csv = new CsvStrings(lines[i]);
      for (int j=0; j<6; j++) {
        if (!csv.next() || !csv.is_float() || PApplet.parseInt(csv.value) < 0) {
          shortMessage.set_message("Error: format error (not integer or negative)");
          return;
        }
      }
      // A seventh field is rejected, but a trailing tab is not, since CsvStrings drops an empty
      // final field.
      if (csv.next()) {
        shortMessage.set_message("Error: format error (too much, 6 parameters)");
        return;
      }
    }

    // read
    int i = 0;
    while (i<lines.length) {
      int[] onedef = new int[6];
      CsvStrings csv = new CsvStrings(lines[i]);
      for (int j=0; j<6; j++) {
        csv.next();
        onedef[j] = PApplet.parseInt(csv.value);
      }
      if (onedef[0] < 0 || onedef[1] < 0) {
        shortMessage.set_message("Error: format error (Start and End must be large equal 0)");
        return;
      }
      // Only the upper colour bound needs checking here; the first pass already rejected negative
      // values.
      if (onedef[2] > 255 || onedef[3] > 255 || onedef[4] > 255) {
        shortMessage.set_message("Error: format error (color code must be 0 - 255)");
        return;
      }
      def_stick = (int[][]) append(def_stick, onedef);
      i++;
    }

    // 正常終了・設定情報の保存
    define_stick = def_stick;
    // An empty file also reaches this point, with zero definitions, which switches drawing to
    // consecutive lines.
    shortMessage.set_message("Imported define_stick file :" + define_stick.length + " data");
    enable_stick = true;
  }

  public void draw_stick(OneData data) {
    draw_stick(data, 1.0F);
  }

  /**
   * Draws nothing unless enable_stick is set, which readDefineStick or switch_enable_stick turns
   * on.
   */
  public void draw_stick(OneData data, float scale) {

    if (enable_stick) {

      if (define_stick.length == 0) {
        // 単なる線を引くだけ
        stroke(ci.plotMark.red(), ci.plotMark.green(), ci.plotMark.blue()); // markの色とする
        strokeWeight(ci.plotMark.lineWidth); // markの線幅とする        

        // Joins point i to point i + 1 in the mark's colour and line width; a pair with a -1
        // coordinate is skipped and leaves a gap.
        for (int i=0; i<data.num-1; i++) {
          int x0 = data.px[i]; 
          int y0 = data.py[i];   
          int x1 = data.px[i+1];   
          int y1 = data.py[i+1]; 

          if (x0 == -1 || y0 == -1) continue; // error 
          if (x1 == -1 || y1 == -1) continue; // error 

          if (ci.enable_scale && scale != 1.0F) {
            ci.plotMark.stick(x0, y0, x1, y1, scale);
          } else {
            ci.plotMark.stick(x0, y0, x1, y1, 1.0F);
          }
        }
      } else {

        // Example: row {0, 3, 255, 0, 0, 2} draws a red line of weight 2 from point 0 to point 3;
        // a row naming an index at or past data.num is skipped.
        for (int i=0; i<define_stick.length; i++) {
          int start = define_stick[i][0]; 
          int end = define_stick[i][1]; 
          int r = define_stick[i][2]; 
          int g = define_stick[i][3]; 
          int b = define_stick[i][4]; 
          int weight = define_stick[i][5]; 

          // error check 
          if (start >= data.num || end >= data.num) continue;

          int x0 = data.px[start];
          int y0 = data.py[start];
          int x1 = data.px[end];
          int y1 = data.py[end];

          if (x0 == -1 || y0 == -1) continue; // error
          if (x1 == -1 || y1 == -1) continue; // error

          stroke(r, g, b); 
          strokeWeight(weight);                 

          if (ci.enable_scale && scale != 1.0F) {
            ci.plotMark.stick(x0, y0, x1, y1, scale);
          } else {
            ci.plotMark.stick(x0, y0, x1, y1, 1.0F);
          }
        }
      }
      strokeWeight(1);
    }
  }

  public void switch_enable_stick() {
    enable_stick = !enable_stick;
  }
};


// メニュー描写のクラス
class MenuScreen {
  /**
   * Text cursor: (x, y) is where the next line is drawn, dx is the offset of a description from
   * its key, and dy is the line step.
   */
  int x, y;
  int dx, dy;

  MenuScreen(int x0, int y0, int dx0, int dy0) {
    x = x0; 
    y = y0; 
    dx = dx0; 
    dy = dy0;
  }

  public void display_title(String title, int r, int g, int b) {
    fill(r, g, b);
    textSize(28);
    text(title + " (@sample_user) Ver." + Version, x, y);   
    y += dy;
  }

  public void display_subtitle(String subtitle) {
    textSize(18);
    text(subtitle, x, y);    
    y += dy;
  }

  public void display_menu(String keyStr, String description) {
    textSize(24);    
    text(keyStr, x, y);   
    text(": " + description, x + dx, y);    
    y += dy;
  }

  /**
   * Shows the integer entry if it is active, else the string entry, else nothing; the cursor moves
   * down in every case.
   */
  public void display_keyInputPrompt(String prompt) {
    fill(255, 80, 80); // R(赤)・G(緑)・B(青)
    textSize(24); // easy font   
    if (inputInteger.inputing_now) {
      text(prompt + " = " + inputInteger.value, x, y);
    } else if (inputString.inputing_now) {
      text(prompt + " = " + inputString.value, x, y);
    }    
    y += dy;
  }

  public void display_note(String note) {
    textSize(16); // easy font    
    fill(255, 255, 255);
    text(note, x, y);   
    // Notes use a fixed 20-pixel step rather than dy.
    y += 20;
  }
}

/**
 * Collects a non-negative integer one keystroke at a time. keyin returns whether entry is still
 * running, and halt tells whether it ended by ESC.
 */
class InputInteger {
  boolean inputing_now = false;  
  boolean halt = false; // when using stop, this flat is TRUE.
  int value = 0;

  public void start() {
    start(0);
  }

  public void start(int init) {
    inputing_now = true;
    halt = false;
    value = init;
  }

  public void end() {
    // 終了操作
    inputing_now = false;

    // 負の値が入力された場合は０にキャンセル
    if (value < 0) {
      value = 0;
    }
  }

  public boolean keyin(char c) {
    int code = PApplet.parseInt(c) - PApplet.parseInt('0'); // convert ASCII number into 0-9
    if (code >= 0 && code <= 9) {
      // Each digit shifts the value one decimal place: 12 followed by '7' gives 127. BACKSPACE
      // reverses this, 127 / 10 = 12.
      value = value * 10 + code;
    } else if (c == BACKSPACE) {
      value = value / 10;
    } else if (c == ENTER) {
      end();
    } else if (c == ' ') {
      value = 0;
    } else if (c ==ESC) {
      halt = true;
      end();
      shortMessage.set_message("Canceled");
    }
    return inputing_now;
  }
};


/**
 * Collects a filename-like string; keyin returns whether entry is still running.
 */
class InputString {
  boolean inputing_now = false;  
  boolean halt = false; // when using stop, this flat is TRUE.
  String value = "";

  public void start() {
    start("");
  }

  public void start(String init) {
    inputing_now = true;
    halt = false;
    value = init;
  }

  public void end() {
    inputing_now = false;
  }

  public boolean keyin(char c) {
    // Only ASCII letters, digits, '-', '(' and ')' are added to the text; any other key acts only
    // if it is one of the control keys below.
    boolean err = true;

    // almost all keys can be available as filename 
    if (c >= 'a' && c <= 'z') err = false;
    else if (c >= 'A' && c <= 'Z') err = false;
    else if (c >= '0' && c <= '9') err = false;
    else if (c == '-' || c == '(' || c == ')') err = false;


    if (!err) {
      value += c;
    } else if (c == BACKSPACE) {
      if (value.length() > 0) value = value.substring(0, value.length()-1);
    } else if (c == ENTER) {
      end();
    } else if (c == ' ' ) {
      // Space clears the whole text instead of adding a space.
      value = "";
    } else if (c ==ESC) {
      halt = true;
      end();
      shortMessage.set_message("Canceled");
    }
    return inputing_now;
  }
};


// 複雑なキーおしに対応
class KeyStatus {
  /**
   * Whether each key is held now: push sets a flag on press and only release clears it.
   */
  boolean ctrl;
  boolean shift;
  boolean right;
  boolean left; 
  KeyStatus() {
    ctrl = false; 
    shift = false; 
    right = false; 
    left = false;
  }

  public void push(int kc) {
    switch(kc) {
    case SHIFT:
      shift = true; 
      break;
    case CONTROL:
      ctrl = true; 
      break;
    case LEFT:
      left = true; 
      break;
    case RIGHT:
      right = true; 
      break;
    }
  }

  public void release(int kc) {
    switch(kc) {
    case SHIFT:
      shift = false; 
      break;
    case CONTROL:
      ctrl = false; 
      break;
    case LEFT:
      left = false; 
      break;
    case RIGHT:
      right = false; 
      break;
    }
  }
};

// 短時間短文を表示するためのクラス
class ShortMessage {
  private int start; // set_message経由のみでアクセスする事
  private String message;

  ShortMessage() {
    // start is set with an empty message, so nothing visible shows before the first set_message.
    start = millis(); 
    message = "";
  }

  public void clear() {
    message = "";
  }

  public void set_message(String str) {
    set_message(str, false);
  }

  /**
   * Replaces any message still on screen and restarts its display time; noconsole true keeps it
   * off the console.
   */
  public void set_message(String str, boolean noconsole) {
    message = str;
    if (!noconsole) println(str);
    start = millis(); // 現在の時間を保持する
  }

  public void display_short_message(int x, int y) {
    // Shown for Delay_message (2000) milliseconds after set_message, then not drawn until the next
    // message is set.
    if (millis() - start < Delay_message) {
      fill(200, 200, 200);    
      textSize(16);
      text(message, x, y);
    }
  }
};


public void drop_init() {
  // 注意！ PC以外では操作不可能

  component = (Component) surface.getNative ();
  // The cast needs the surface's native object to be an AWT Component, or it throws
  // ClassCastException. Only drop is handled; the other callbacks do nothing.
  dropTarget = new DropTarget(component, new DropTargetListener() {
    public void dragEnter(DropTargetDragEvent dtde) {
    }
    public void dragOver(DropTargetDragEvent dtde) {
    }
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }
    public void dragExit(DropTargetEvent dte) {
    }

    public void drop(DropTargetDropEvent dtde) {
      dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
      Transferable trans = dtde.getTransferable();
      List<File> fileNameList = null;

      // Only file lists are read. Any other drop, or a failed transfer, leaves fileNameList null,
      // and nothing is imported.
      if (trans.isDataFlavorSupported (DataFlavor.javaFileListFlavor)) {
        // ファイルの場合
        try {
          fileNameList = (List<File>)trans.getTransferData(DataFlavor.javaFileListFlavor);
        } 
        catch (UnsupportedFlavorException e) {
        } 
        catch (IOException e) {
        }
      }
      if (fileNameList == null)
        return;

      fileSelected(fileNameList);
    }
  }
  );
}
// END OF DROP





final String DataFilename = "merged.txt";
final boolean Merge_color_info = false; 

///////////////////////////////////////////////////////////////////////
// data 
///////////////////////////////////////////////////////////////////////
class Data {
  /**
   * store appends entries and Sorting reorders them in place; num counts the entries in use.
   */
  OneData[] body = {}; // 場合により不連続な内容（数字、順番）になる事 
  int num = 0; // number of OneData 

  /**
   * Also forgets the export folder, so the next import sets it again from its file's parent.
   */
  public void allclear() {
    // initialize data
    // 全データのクリア
    body = (OneData[]) expand(body, 0);
    num = 0;
    ex_file.export_folder = ""; // reset dest folder
  }

  /**
   * Grows body by one empty slot, counts it, then puts src in that last slot through store(int,
   * OneData), so num ends equal to body.length.
   */
  public boolean store(OneData src) {
    OneData d = new OneData();
    body = (OneData[]) append(body, d);
    if (body == null) {
      shortMessage.set_message("Error: Can't allocate memory");
      return false;
    }
    num++;
    return store(body.length-1, src);
  }

  // 指定indexに格納する
  public boolean store(int index, OneData src) {

    if (index > num) return false;

    body[index] = src;

    return true;
  }
};

// Measured Data
// 
class Sorting {
  /**
   * Both sorts and both checks use CompareString, so only the trailing number of each filename or
   * date string decides the order.
   */
  CompareString cs;
  /**
   * Index where the last check stopped: the first entry not strictly after its predecessor, the
   * last index when all are in order, or -1 when fewer than two entries were compared.
   */
  int line; // used by check by display
  boolean orderByFilename;
  boolean orderByTime;

  Sorting() {
    cs = new CompareString();
    line = 0;
    orderByFilename = false;
    orderByTime = false;
  }

  /**
   * Bubble sort: each pass walks from the end down to i + 1 and swaps neighbours that compare as
   * 1, carrying the smallest remaining entry to index i. Entries that compare equal are never
   * swapped, so they keep their relative order.
   */
  public void sortByFilename() {
    // sort by file name
    // 1. 昇順で入れ替える
    for (int i=0; i<data.num-1; i++) {
      for (int j=data.num-1; j>i; j--) {
        if (cs.compare(data.body[j-1].filename, data.body[j].filename) == 1) {
          OneData temp = data.body[j-1]; 
          data.body[j-1] = data.body[j]; 
          data.body[j] = temp;
        }
      }
    }
    refreshCheck(); // 順序チェックをする
  }

  public void sortByTime() {
    // 1. 昇順で入れ替える
    for (int i=0; i<data.num-1; i++) {
      for (int j=data.num-1; j>i; j--) {
        if (cs.compare(data.body[j-1].dateString, data.body[j].dateString) == 1) {
          OneData temp = data.body[j-1]; 
          data.body[j-1] = data.body[j]; 
          data.body[j] = temp;
        }
      }
    }
    refreshCheck(); // 順序チェックをする
  }

  /**
   * Refreshes both flags; line afterwards holds the stop position of the time check.
   */
  public void refreshCheck() {
    checkByFilename();
    checkByTime(); // REFRESH this condition
  }

  public boolean checkByFilename() {
    orderByFilename = _checkByFilename();
    return orderByFilename;
  }

  // 順番を確認する
  public boolean _checkByFilename() { // 一回の確認でSETTINGする形態のFUNCTION。  注意点：外部からの利用
    // return boolean
    line = -1;
    if (data.num <= 0) return false;
    String str1 = data.body[0].filename;
    for (int i=1; i<data.num; i++) {
      line = i;
      String str2 = data.body[i].filename;
      if (cs.compare(str1, str2) != -1) {
        return false;
      } else {
        str1 = str2;
      }
    }
    return true;
  }    

  public boolean checkByTime() {
    orderByTime = _checkByTime();
    return orderByTime;
  }

  // 順番を確認する
  public boolean _checkByTime() { // 一回の確認でSETTINGする形態のFUNCTION。  注意点：外部からの利用
    // return boolean
    line = -1;
    if (data.num <= 0) return false;
    String str1 = data.body[0].dateString;
    for (int i=1; i<data.num; i++) {
      line = i;      
      String str2 = data.body[i].dateString;
      if (cs.compare(str1, str2) != -1) {
        return false;
      } else {
        str1 = str2;
      }
    }
    return true;
  }
};

class ImportFile extends ImportMeasuredFile {
  ImportFile() {
    super();
  }

  /**
   * Keeps only .txt files, sorts their paths as strings, and reads each one into the global data
   * in that order.
   */
  public void open_files(File[] fileList) {
    // ファイルのソートを開始する
    SortingFileList sortingFileList = new SortingFileList(fileList, extensionListOfText);
    fileList = sortingFileList.sort();

    for (int i=0; i<fileList.length; i++) {
      read_and_store(fileList[i].getAbsolutePath(), data);
    }
  }

  /**
   * A file that fails read() or store() is skipped, and entries stored before it stay.
   */
  public void read_and_store(String fname, Data data) {

    OneData onedata;

    if ((onedata = read(fname)) == null) {
      return;
    }
    if ((data.store(onedata)) == false ) {
      return;
    }

    shortMessage.set_message("Data imported: " + onedata.filename + " " + onedata.num + " points");

    // While no export folder is set, the first successful import sets it to that file's parent
    // folder.
    if (ex_file.export_folder == "") {
      File fp = new File(fname);
      ex_file.set_export_folder(fp.getParent());
    }
  }
}

/**
 * set_export_folder keeps fullpathname in step with export_folder, so the folder must be changed
 * through it.
 */
class ExportFile {
  String export_folder;
  String fullpathname;
  String dest_filename = DataFilename; 

  // ファイルの出力用の変数
  PrintWriter output;

  ExportFile() {
    export_folder = "";
    set_export_folder(export_folder);
  }

  public void set_export_folder(String path) {
    export_folder = path;
    File f = new File(export_folder, dest_filename);
    fullpathname = f.getAbsolutePath();
  }

  /**
   * Returns false without writing when no data is loaded or no folder is set. On success it clears
   * the data, export folder included.
   */
  public boolean export_alldata(Data data) {
    // 全てのデータを書き出す
    // data = class  Data

    if (data.num <= 0) { 
      return false;
    }

    if (ex_file.export_folder == "") {
      return false; 
    }

    output = createWriter (fullpathname); 
    if (output == null) {
      shortMessage.set_message("Error: can't open output file : " + fullpathname);
      return false;
    }

    shortMessage.set_message("Start exporting to " + fullpathname);
    OneData onedata;    
    // Writes one line per entry, all fields tab-separated: filename, date string, scale, width,
    // height, point count, then x and y of each point. Two points give 6 + 4 fields, such as
    // a.txt, d, 2.5, 640, 480, 2, 10, 20, 30, 40; colours are not written.
    for (int index =0; index<data.num;index++) {

      onedata = data.body[index]; 

      output.print(onedata.filename);
      output.print("\t"+onedata.dateString);
      output.print("\t"+onedata.scale);      
      output.print("\t"+onedata.org_width + "\t" + onedata.org_height);
      output.print("\t"+onedata.num);
      for (int i=0; i<onedata.num; i++) {
        output.print("\t"+onedata.px[i] + "\t" + onedata.py[i]);
      }
      output.println();
    }
    output.flush(); // Writes the remaining data to the file
    output.close(); // Finishes the file
    shortMessage.set_message("Completed export " + data.num + " data and clear data");
    // Clearing also resets export_folder, so another export needs new imports or a new folder
    // choice.
    data.allclear(); // delete all data from memory after exporting
    return true;
  }
}

/**
 * Starts the sketch by class name and passes any command-line arguments on to PApplet.main.
 */
public static void main(String[] passedArgs) {
  String[] appletArgs = {"gokuraku_merge"};
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
