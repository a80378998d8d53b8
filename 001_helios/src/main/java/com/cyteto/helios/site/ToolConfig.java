package com.cyteto.helios.site;

import lombok.Getter;
import lombok.Setter;

/**
 * A tool as the site file lists it: its name, and a description and instructions for the model.
 */
@Getter
@Setter
public class ToolConfig {

  private String name;
  private String description;
  private String instructions;

}
