package de.bratator.model;

import java.util.Vector;

/**
 * Depth first Search zur Zyklenbestimmung in Graphen
 * 
 *
 */
 public class DeepFirstSearch { 
	 
	 // Diese Programm verwendet eine Vector-Datenstruktur, um den Adjazenzlisten-Undgerichteten Graphen darzustellen 
	 // Mit dieser Art der Darstellung ist es deutlich weniger Code für DFS erforderlich

	 static final int N = 100000; //maximum number of nodes 

	 // Vector für den Graph 
	 @SuppressWarnings("unchecked")
	 static Vector<Integer>[] graph = new Vector[N]; 

	 // Vector zum Speichern der Zyklen 
	 @SuppressWarnings("unchecked")
	 static Vector<Integer>[] cycles = new Vector[N]; 

	 // Anzahl der Zyklen 
	 static int cyclenumber; 

	  // Visit Knoten  
	 // Depth First Traversal zum Auffinden der 
	 // Zyklen in einem Adjazenzlisten-Graph 

	 static void dfs_cycle(int u, int p, int[] visit, int[] par){ 

	 // bereits besucht vertex 
	 if (visit[u] == 2) return; 

	 // rückwärtskante gefunden 
	 if (visit[u] == 1) { 

	      // u is still on the current path, so par links from p lead back to it and close the
	      // cycle.
	      Vector<Integer> v = new Vector<Integer>(); 

	 int cur = p; 

	 // Backtrack von u
	 v.add(cur); 

	 while (cur != u) { 
	     cur = par[cur]; v.add(cur); 
	 } 

	 cycles[cyclenumber] = v; 
	 cyclenumber++; 
	 return; 
	 } 
	 // Visit states: 0 unseen, 1 on the current path, 2 finished.
	 par[u] = p; 

	 //erkundet das Graph in Dfs Methode 
	 visit[u] = 1; 

	 // Every edge back to the parent is skipped, so a single undirected edge is never reported as
	 // a cycle.
	 for (int v : graph[u]) { if (v == par[u]) continue; dfs_cycle(v, u, visit, par); } 

		visit[u] = 2;

	}
	 
	 // Adjazenzobjekttreue bauen 
	 // undgerichteten Graphen 
	 static void addEdge(int u, int v) { 
		 // Node ids must be below N, and init() must have run first.
		 graph[u].add(v); 
		 graph[v].add(u); 
	 } 
	 
	 static void printCycles() {
		 
		 for(int i = 0; i < cyclenumber; i++) { 
	       
			 System.out.printf("Cycle Number %d: ", i + 1); 
	
			 for(int x : cycles[i]) System.out.printf("%d ", x); 
	        
			 System.out.println(); 
		 } 
		 
	} 

	 static boolean isCycle(int start, int end) { 
	       
		 for(int i = 0; i < cyclenumber; i++) { 
	    	   
			 for(int j = 0; j < cycles[i].size(); j++) { 
	    	    
				 // Matches the edge in either direction, including the wrap from the last node to
				 // the first.
				 if(start == cycles[i].get(j) && end == cycles[i].get((j + 1) % cycles[i].size())) return true; 
	    	   	else if(end == cycles[i].get(j) && start == cycles[i].get((j + 1) % cycles[i].size())) return true; 
			 }
		 }
		 return false; 
	} 

	static void init() { 

		 for(int i = 0; i < N; i++) { 
	       
			 graph[i] = new Vector<Integer>(); 
			 cycles[i] = new Vector<Integer>(); 
		} 
		 
	} 

	static void start() { 
	       
		 int[] visit = new int[N]; 
		 int[] par = new int[N]; 

		 cyclenumber = 0; 

		 // Searches only from node 0; nodes not connected to it are never visited.
		 dfs_cycle(0, 0, visit, par);
	}

	
}
