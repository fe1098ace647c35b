package eu.bratavex.pace.config;

import java.io.Serializable;

/** A field of the model: its name, its type (String or List, of strings) and the JSON path it is read from. */
public class FieldDef implements Serializable {

  private String name;
  private String type;
  private String path;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public boolean isList() {
    return "List".equals(type);
  }
}
